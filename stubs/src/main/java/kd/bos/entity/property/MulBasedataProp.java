// Stand-in of the platform's multi-select reference field: it refers to records of its entity.
package kd.bos.entity.property;

public class MulBasedataProp extends BasedataProp {

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
