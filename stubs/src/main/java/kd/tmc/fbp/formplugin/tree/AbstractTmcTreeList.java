// Stand-in of the foundation library's tree-list plug-in base: the tree is built level by level
// from the node types, each node's children from loadTreeNodeList, with node ids that give the
// path ("type#pk" a level, joined by '/'); a clicked node's getBillListFilter filters the list.
package kd.tmc.fbp.formplugin.tree;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.property.TmcTreeNodeProp;
import kd.tmc.fbp.common.property.TmcTreeNodeRefProp;
import kd.tmc.fbp.common.property.TmcTreeNodeTypeProp;

public abstract class AbstractTmcTreeList extends AbstractTreeListPlugin {

    private QFilter nodeFilter;

    protected abstract List<TmcTreeNodeTypeProp> getTreeNodeTypeList();

    protected abstract List<TmcTreeNodeRefProp> loadTreeNodeList(TmcTreeNodeProp currNode);

    protected abstract QFilter getBillListFilter(TmcTreeNodeProp currNode);

    protected TmcTreeNodeProp getCurrentNodeModel() {
        return new TmcTreeNodeProp(getTreeModel().getCurrentNodeId(), getTreeNodeTypeList());
    }

    @Override
    public void loadChildren(TreeNode node) {
        TmcTreeNodeProp model = new TmcTreeNodeProp(node.getId(), getTreeNodeTypeList());
        List<TreeNode> children = new ArrayList<>();
        if (model.getNodeType().getLeafMode() == TmcTreeNodeTypeProp.LeafMode.NON_LEAF) {
            String path = model.getNodeType() == TmcTreeNodeTypeProp.ROOT ? "" : node.getId() + "/";
            for (TmcTreeNodeRefProp ref : loadTreeNodeList(model)) {
                children.add(new TreeNode(node.getId(),
                    path + ref.getNodeType().getName() + "#" + ref.getRefEntityPkValue(), ref.getNodeName()));
            }
        }
        node.setChildren(children);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        List<QFilter> filters = ((ListShowParameter) getView().getFormShowParameter()).getListFilterParameter()
            .getQFilters();
        filters.remove(nodeFilter);
        nodeFilter = getBillListFilter(getCurrentNodeModel());
        if (nodeFilter != null) {
            filters.add(nodeFilter);
        }
    }
}
