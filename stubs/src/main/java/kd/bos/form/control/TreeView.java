// Stand-in of the platform's tree control: the node the user clicked is its selected node and
// its node-click listeners are told of it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import host.FormView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> nodeClickListeners = new ArrayList<>();

    public TreeView(String key, FormView view) {
        super(key, view);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        nodeClickListeners.add(listener);
    }

    /** The user clicks the node: it becomes the selected one. */
    public void clickNode(String nodeId) {
        treeState.getSelectedNodeId().clear();
        treeState.getSelectedNodeId().add(nodeId);
        TreeNodeEvent event = new TreeNodeEvent(this, null, nodeId);
        nodeClickListeners.forEach(listener -> listener.treeNodeClick(event));
    }
}
