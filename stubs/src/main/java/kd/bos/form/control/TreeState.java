// Stand-in of the platform's state of a tree control: the ids of the selected nodes.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class TreeState {

    private final List<String> selectedNodeId = new ArrayList<>();

    public List<String> getSelectedNodeId() {
        return selectedNodeId;
    }
}
