// Stand-in of the platform's tree-list plug-in base: a list with a tree ("treeview") beside it.
// The tree loads lazily: a node's children are loaded (loadChildren) when it is first clicked or
// refreshed with none. Clicks on the tree's toolbar items (btnnew, btnedit, btndel) reach
// treeToolbarClick.
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.TreeListView;
import kd.bos.list.TreeModel;
import kd.bos.list.events.CreateTreeListViewEvent;

public class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {

    private final TreeModel treeModel = new TreeModel();
    private final TreeListView treeListView = new TreeListView(this);

    public TreeModel getTreeModel() {
        return treeModel;
    }

    public TreeNode getCurrentNode() {
        return treeModel.getCurrentNode();
    }

    public TreeListView getTreeListView() {
        return treeListView;
    }

    public void createTreeListView(CreateTreeListViewEvent e) {
    }

    public void treeToolbarClick(EventObject e) {
    }

    /** Loads the node's children; the base has none to give. */
    public void loadChildren(TreeNode node) {
        node.setChildren(new ArrayList<>());
    }

    @Override
    public void initialize() {
        super.initialize();
        createTreeListView(new CreateTreeListViewEvent(this));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((TreeView) getControl("treeview")).addTreeNodeClickListener(this);
        addClickListeners("btnnew", "btnedit", "btndel");
    }

    @Override
    public void click(EventObject evt) {
        treeToolbarClick(evt);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ((TreeView) getControl("treeview")).addNode(treeModel.getRoot());
        treeListView.refreshTreeView();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        treeModel.setCurrentNodeId(e.getNodeId());
        treeListView.refreshTreeView();
    }
}
