// Stand-in of the platform's main org field of an entity: a reference to bos_org.
package kd.bos.entity.property;

public class MainOrgProp extends BasedataProp {

    public MainOrgProp(String name) {
        super(name, "bos_org");
    }
}
