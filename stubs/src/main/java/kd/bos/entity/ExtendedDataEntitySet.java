// Stand-in of the platform's set of wrapped bills by entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> entities = new LinkedHashMap<>();

    public void add(String entityKey, ExtendedDataEntity dataEntity) {
        entities.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(dataEntity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return entities.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}
