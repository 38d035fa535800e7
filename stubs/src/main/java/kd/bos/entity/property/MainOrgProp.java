// Stand-in of the platform's main org field: a reference to bos_org that lists filter by.
package kd.bos.entity.property;

public class MainOrgProp extends BasedataProp {

    public MainOrgProp(String name) {
        super(name, "bos_org");
    }
}
