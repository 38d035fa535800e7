// Stand-in of the platform's options of building filter columns.
package kd.bos.metadata.treebuilder;

public class FilterFieldBuildOption {

    private boolean compatibleProductMode;

    public void setCompatibleProductMode(boolean compatibleProductMode) {
        this.compatibleProductMode = compatibleProductMode;
    }
}
