// Stand-in of the platform's event after an imported row is set on the form: the row's source
// data, one JSON object a field ({"importprop": key, key: value}).
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

public class ImportDataEventArgs extends EventObject {

    private final Map<String, Object> sourceData;

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
