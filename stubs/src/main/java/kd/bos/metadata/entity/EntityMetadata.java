// Stand-in of the platform's entity metadata, built from the declared entity type: the header
// entity (keyed by the entity number) with its fields, then each entry with its fields. A field
// is an extension's when the entity's bos_formmeta record lists it in "extfields" (entry fields
// as entry.field, comma separated).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Metadata;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.form.FormMetadata;

public class EntityMetadata {

    private final List<Entity<?, ?>> entitys = new ArrayList<>();

    public EntityMetadata(String id) {
        DynamicObject form = Store.load(FormMetadata.ENTITY, id, null);
        List<String> ext = form == null || form.getString("extfields") == null ? new ArrayList<>()
            : Arrays.asList(form.getString("extfields").split(","));
        Entity<?, ?> head = new Entity<Object, Object>(id);
        entitys.add(head);
        for (IDataEntityProperty property : Metadata.type(id).getProperties()) {
            if (property instanceof EntryProp) {
                EntryEntity entry = new EntryEntity(property.getName());
                fields(entry, ((EntryProp) property).getDynamicCollectionItemPropertyType(), property.getName() + ".", ext);
                entitys.add(entry);
            }
        }
        fields(head, Metadata.type(id), "", ext);
    }

    private static void fields(Entity<?, ?> entity, DynamicObjectType type, String prefix, List<String> ext) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof EntryProp)) {
                String key = property.getName();
                entity.getItems().add(new AbstractElement(key, key, ext.contains(prefix + key)) { });
            }
        }
    }

    public List<Entity<?, ?>> getEntitys() {
        return entitys;
    }
}
