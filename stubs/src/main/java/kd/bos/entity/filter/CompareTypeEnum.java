// Stand-in of the platform's compare types of a filter row. In the stand-in the id of a compare
// type is the QFilter operator it stands for ("=", ">=", "in", "is null", ...); the types that
// the project names are listed.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    ISNULL("is null"),
    ISNOTNULL("is not null");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
