// Stand-in of the foundation library's node type of a tree list: its name, the type above it
// and whether its nodes are leaves.
package kd.tmc.fbp.common.property;

public class TmcTreeNodeTypeProp {

    public static final TmcTreeNodeTypeProp ROOT = new TmcTreeNodeTypeProp("root", null, LeafMode.NON_LEAF);

    private final String name;
    private final TmcTreeNodeTypeProp parent;
    private final LeafMode leafMode;

    public TmcTreeNodeTypeProp(String name, TmcTreeNodeTypeProp parent, LeafMode leafMode) {
        this.name = name;
        this.parent = parent;
        this.leafMode = leafMode;
    }

    public String getName() {
        return name;
    }

    public LeafMode getLeafMode() {
        return leafMode;
    }

    public enum LeafMode {
        NON_LEAF, LEAF
    }
}
