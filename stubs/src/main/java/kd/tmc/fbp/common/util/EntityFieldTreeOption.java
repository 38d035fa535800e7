// Stand-in of the foundation library's options of a field tree: the entity type, whether its
// entries' fields are read, the kind of expression and the value class of the fields offered
// (null for every field).
package kd.tmc.fbp.common.util;

import kd.bos.entity.MainEntityType;

public class EntityFieldTreeOption {

    MainEntityType entityType;
    boolean readEntryEntity;
    ExpressionType exprType;
    Class<?> fieldType;

    public static EntityFieldTreeOption create() {
        return new EntityFieldTreeOption();
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void setReadEntryEntity(boolean readEntryEntity) {
        this.readEntryEntity = readEntryEntity;
    }

    public void setExprType(ExpressionType exprType) {
        this.exprType = exprType;
    }

    public void setFieldType(Class<?> fieldType) {
        this.fieldType = fieldType;
    }
}
