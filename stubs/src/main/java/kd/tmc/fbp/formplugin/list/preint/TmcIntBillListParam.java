// Stand-in of the foundation library's parameter of an interest batch form: its navigation
// dialog and the entities it tracks up to and down to.
package kd.tmc.fbp.formplugin.list.preint;

public class TmcIntBillListParam {

    private String navAddNewFormId;
    private String trackUpEntityName;
    private String trackDownEntityName;

    public String getNavAddNewFormId() {
        return navAddNewFormId;
    }

    public TmcIntBillListParam setNavAddNewFormId(String navAddNewFormId) {
        this.navAddNewFormId = navAddNewFormId;
        return this;
    }

    public String getTrackUpEntityName() {
        return trackUpEntityName;
    }

    public TmcIntBillListParam setTrackUpEntityName(String trackUpEntityName) {
        this.trackUpEntityName = trackUpEntityName;
        return this;
    }

    public String getTrackDownEntityName() {
        return trackDownEntityName;
    }

    public TmcIntBillListParam setTrackDownEntityName(String trackDownEntityName) {
        this.trackDownEntityName = trackDownEntityName;
        return this;
    }
}
