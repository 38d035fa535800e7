/*
 * Builds a three-level tree of market, currency and reference rate over enabled tbd_referrate
 * records, and turns the selected node into a filter for the bill list. getTreeNodeTypeList fixes
 * the level order, and loadTreeNodeList chooses one of three loaders by the parent node's type.
 * Toolbar buttons open a modal batch-add form seeded with ancestor ids parsed from the node id,
 * open the selected leaf for editing, or ask for confirmation before deleting. Closing the add or
 * edit form, or a successful delete, moves the current node to the root and reloads the tree.
 */
package kd.tmc.fbd.formplugin.referdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.RateTermEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.property.TmcTreeNodeProp;
import kd.tmc.fbp.common.property.TmcTreeNodeRefProp;
import kd.tmc.fbp.common.property.TmcTreeNodeTypeProp;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.tree.AbstractTmcTreeList;

public class ReferDataTreeList extends AbstractTmcTreeList {
    // 市场
    private static final TmcTreeNodeTypeProp NODE_MARKET = new TmcTreeNodeTypeProp("market",
                                    TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    // 货币
    private static final TmcTreeNodeTypeProp NODE_CURRENCY = new TmcTreeNodeTypeProp("currency",
                                    NODE_MARKET, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    // 期限
    private static final TmcTreeNodeTypeProp NODE_TERM = new TmcTreeNodeTypeProp("term",
                                    NODE_CURRENCY, TmcTreeNodeTypeProp.LeafMode.LEAF);


    /**
     * Action ids attached to the add and edit form close callbacks; closedCallBack matches them to
     * decide that the tree must be reloaded.
     */
    private static final String ADDTREE_ACTIONID = "ADDTREE_ACTIONID";
    private static final String EDITTREE_ACTIONID = "EDITTREE_ACTIONID";
    private static final String CONFIRM_BTNDEL = "CONFIRM_BTNDEL";

    public void createTreeListView(final CreateTreeListViewEvent e) {
    }

    /**
     * Delete does not run directly: it shows a Yes/No dialog whose callback id is checked in
     * confirmCallBack. Keys other than the three listed do nothing.
     */
    public void treeToolbarClick(final EventObject e) {
        final Control ctl = (Control) e.getSource();
        final String btnKey = ctl.getKey();
        switch (btnKey) {
            case "btnnew":
                addReferRateTree();
                break;
            case "btnedit":
                editReferRateTree();
                break;
            case "btndel":
                getView().showConfirm(ResManager.loadKDString("确定删除编码？", "ReferDataTreeList_0", "tmc-fbd-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("CONFIRM_BTNDEL"));
                break;
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The closed form's return data is not inspected, so closing the add or edit form reloads
        // from the root even when nothing was saved.
        if (evt.getActionId().equals(ADDTREE_ACTIONID) || evt.getActionId().equals(EDITTREE_ACTIONID)) {
            refreshTree(true);
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Deletion runs only when the user answers Yes in the delete dialog; callbacks from other
        // dialogs pass through to the superclass call alone.
        if (StringUtils.equals(event.getCallBackId(), "CONFIRM_BTNDEL")
                && event.getResult() == MessageBoxResult.Yes) {
            delReferRateTree();
        }
    }

    /**
     * Listed top to bottom; each constant's parent matches the previous entry, with term as the
     * only leaf level.
     */
    protected List<TmcTreeNodeTypeProp> getTreeNodeTypeList() {
        return Arrays.asList(NODE_MARKET, NODE_CURRENCY, NODE_TERM);
    }

    /**
     * A term node or any other type falls through and returns the empty list, so leaves never load
     * children.
     */
    protected List<TmcTreeNodeRefProp> loadTreeNodeList(final TmcTreeNodeProp currNode) {
        List<TmcTreeNodeRefProp> nodeList = new ArrayList<>();
        final TmcTreeNodeTypeProp nodeType = currNode.getNodeType();
        if (nodeType.equals(TmcTreeNodeTypeProp.ROOT)) {
            nodeList = loadmarketNodeList(currNode);
        } else if (nodeType.equals(NODE_MARKET)) {
            nodeList = loadCurrencyNodeList(currNode);
        } else if (nodeType.equals(NODE_CURRENCY)) {
            nodeList = loadTermNodeList(currNode);
        }
        return nodeList;
    }

    /**
     * Every pk is stored as a numeric string by the loaders, so it is parsed back with
     * Long.valueOf. A currency node also filters on its ancestor market, so the same currency
     * under another market is excluded. For example, currency pk "100" under market "7" gives
     * referrate.currency.id = 100 and referrate.market.id = 7. The root node gets null.
     */
    protected QFilter getBillListFilter(final TmcTreeNodeProp currNode) {
        final TmcTreeNodeTypeProp nodeType = currNode.getNodeType();
        QFilter qfilter;
        if (NODE_MARKET.equals(nodeType)) {
            qfilter = new QFilter("referrate.market.id", "in", Long.valueOf(currNode.getRefEntityPkValue().toString()));
        } else if (NODE_CURRENCY.equals(nodeType)) {
            final Object marketId = currNode.getParentRefEntityPkValue(NODE_MARKET);
            qfilter = new QFilter("referrate.currency.id", "=", Long.valueOf(currNode.getRefEntityPkValue().toString()))
                            .and("referrate.market.id", "=", Long.valueOf(marketId.toString()));
        } else if (NODE_TERM.equals(nodeType)) {
            qfilter = new QFilter("referrate", "=", Long.valueOf(currNode.getRefEntityPkValue().toString()));
        } else {
            qfilter = null;
        }
        return qfilter;
    }

    /**
     * Only the market field of enabled rates is read. Empty markets are dropped and repeats are
     * merged through a Set, whose order is not defined, so sibling order can vary between loads. A
     * market numbered "M01" and named "Interbank" is labelled "M01-Interbank".
     */
    private List<TmcTreeNodeRefProp> loadmarketNodeList(final TmcTreeNodeProp currNode) {
        DynamicObject[] referRates = BusinessDataServiceHelper.load("tbd_referrate", "market",
            new QFilter[]{new QFilter("enable", "=", true)});
        Set<DynamicObject> markets = Arrays.stream(referRates).map(rate -> rate.getDynamicObject("market"))
                .filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
        List<TmcTreeNodeRefProp> nodeList = new ArrayList<>(markets.size());
        for (DynamicObject market : markets) {
            final TmcTreeNodeRefProp node = new TmcTreeNodeRefProp();
            node.setNodeName(market.getString("number") + "-" + market.getString("name"));
            node.setNodeType(NODE_MARKET);
            node.setRefEntityPkValue(market.getString("id"));
            nodeList.add(node);
        }
        return nodeList;
    }

    /**
     * Same pattern as the market loader, restricted to enabled rates of the expanded market; the
     * label is the currency number alone.
     */
    private List<TmcTreeNodeRefProp> loadCurrencyNodeList(final TmcTreeNodeProp currNode) {
        Object marketId = currNode.getRefEntityPkValue();
        DynamicObject[] referRates = BusinessDataServiceHelper.load("tbd_referrate", "currency",
                new QFilter[]{new QFilter("enable", "=", true), new QFilter("market", "=", Long.valueOf(marketId.toString()))});
        Set<DynamicObject> currencys = Arrays.stream(referRates).map(rate -> rate.getDynamicObject("currency"))
                .filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
        List<TmcTreeNodeRefProp> nodeList = new ArrayList<>(currencys.size());
        for (DynamicObject currency : currencys) {
            final TmcTreeNodeRefProp node = new TmcTreeNodeRefProp();
            node.setNodeName(currency.getString("number"));
            node.setNodeType(NODE_CURRENCY);
            node.setRefEntityPkValue(currency.getString("id"));
            nodeList.add(node);
        }
        return nodeList;
    }

    /**
     * Each enabled rate under this market and currency becomes one leaf with no merging, and its
     * pk is the rate's own id. The label joins the term name, the number and the description with
     * "-", skipping empty parts. With no term, number "R1" and description "daily", the label is
     * "R1-daily".
     */
    private List<TmcTreeNodeRefProp> loadTermNodeList(final TmcTreeNodeProp currNode) {
        Object currencyId = currNode.getRefEntityPkValue();
        final Object marketId = currNode.getParentRefEntityPkValue(NODE_MARKET);
        DynamicObject[] referRates = BusinessDataServiceHelper.load("tbd_referrate", "term,number,description",
                new QFilter[]{new QFilter("market", "=", Long.valueOf(marketId.toString())),
                new QFilter("enable", "=", true),
                new QFilter("currency", "=", Long.valueOf(currencyId.toString()))});
        List<TmcTreeNodeRefProp> nodeList = new ArrayList<>(referRates.length);
        for (DynamicObject referRate : referRates) {
            final TmcTreeNodeRefProp node = new TmcTreeNodeRefProp();
            StringBuilder sb = new StringBuilder();
            if (EmptyUtil.isNoEmpty(referRate.getString("term"))) {
                sb.append(RateTermEnum.getName(referRate.getString("term"))).append("-");
            }
            sb.append(referRate.getString("number"));
            String desc = referRate.getString("description");
            if (EmptyUtil.isNoEmpty(desc)) {
                sb.append("-").append(desc);
            }
            node.setNodeName(sb.toString());
            node.setNodeType(NODE_TERM);
            node.setRefEntityPkValue(referRate.getString("id"));
            nodeList.add(node);
        }
        return nodeList;
    }

    /**
     * The batch form is modal and tagged with ADDTREE_ACTIONID, so closing it triggers a tree
     * reload.
     */
    private void addReferRateTree() {
        final FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("tbd_referrate_batch");
        initShowParam(showParam);
        showParam.setCloseCallBack(new CloseCallBack(this, ADDTREE_ACTIONID));
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParam);
    }

    // 从当前节点路径中解析出上级市场、货币的主键，作为自定义参数传给新增页面
    private void initShowParam(FormShowParameter showParam) {
        // The node id is read as '/'-separated segments of the form "type#pk". For example,
        // "…/market#7/currency#100" puts market=7 and currency=100, while a root id puts neither
        // parameter.
        String nodeId = this.getCurrentNodeModel().getNodeId();
        List<TmcTreeNodeTypeProp> parentNode = Arrays.asList(NODE_MARKET, NODE_CURRENCY);
        for (TmcTreeNodeTypeProp typeProp : parentNode) {
            String pTypeName = typeProp.getName() + '#';
            boolean containParent = nodeId.contains(pTypeName);
            if(containParent) {
                int pTypeIndex = nodeId.lastIndexOf(pTypeName);
                if (pTypeIndex != -1) {
                    String substring = nodeId.substring(pTypeIndex);
                    // The pk ends at the next '/' or at the end of the id, whichever comes first.
                    int endIndex = substring.contains(String.valueOf('/')) ? substring.indexOf('/') : substring.length();
                    showParam.getCustomParams().put(typeProp.getName(), substring.substring(pTypeName.length(), endIndex));
                }
            }
        }
    }

    /**
     * Only term leaves can be edited. The checks compare the shared static constants by identity.
     */
    private void editReferRateTree() {
        TmcTreeNodeTypeProp nodeType = this.getCurrentNodeModel().getNodeType();
        if (nodeType == TmcTreeNodeTypeProp.ROOT) {
            this.getView().showTipNotification(ResManager.loadKDString("不允许编辑根节点。", "ReferDataTreeList_1", "tmc-fbd-formplugin", new Object[0]));
        } else if (nodeType == NODE_MARKET || nodeType == NODE_CURRENCY) {
            this.getView().showTipNotification(ResManager.loadKDString("不允许编辑非叶子节点。", "ReferDataTreeList_2", "tmc-fbd-formplugin", new Object[0]));
        } else {
            // The leaf's pk is the tbd_referrate id, so the record form opens directly on that
            // rate in edit status.
            Object referDataId = this.getCurrentNodeModel().getRefEntityPkValue();
            BaseShowParameter showParam = new BaseShowParameter();
            showParam.setStatusValue(OperationStatus.EDIT.getValue());
            showParam.setFormId("tbd_referrate");
            showParam.setPkId(referDataId);
            showParam.setCloseCallBack(new CloseCallBack(this, EDITTREE_ACTIONID));
            showParam.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParam);
        }
    }

    /**
     * Root and branch nodes are refused with a tip. A leaf is deleted only when no md_datarate row
     * references it.
     */
    private void delReferRateTree() {
        TmcTreeNodeTypeProp nodeType = this.getCurrentNodeModel().getNodeType();
        if (nodeType == TmcTreeNodeTypeProp.ROOT) {
            this.getView().showTipNotification(ResManager.loadKDString("不允许删除根节点。", "ReferDataTreeList_3", "tmc-fbd-formplugin", new Object[0]));
        } else if (nodeType == NODE_MARKET || nodeType == NODE_CURRENCY) {
            this.getView().showTipNotification(ResManager.loadKDString("不允许删除非叶子节点。", "ReferDataTreeList_4", "tmc-fbd-formplugin", new Object[0]));
        } else {
            // The cast holds because loadTermNodeList stores the pk through getString.
            Long referDataId = Long.valueOf((String) this.getCurrentNodeModel().getRefEntityPkValue());
            boolean exists = TmcDataServiceHelper.exists("md_datarate",
                        new QFilter[]{new QFilter("referrate", "=", referDataId)});
            if (exists) {
                this.getView().showTipNotification(ResManager.loadKDString("定义编码中存在数据，不允许删除。", "ReferDataTreeList_5", "tmc-fbd-formplugin", new Object[0]));
            } else {
                // If the result is null or not successful, neither the tree nor a message is
                // updated here.
                OperationResult result = TmcOperateServiceHelper.execOperate("delete", "tbd_referrate",
                                        new Object[]{referDataId}, OperateOption.create());
                if (result != null && result.isSuccess()) {
                    refreshTree(true);
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ReferDataTreeList_6", "tmc-fbd-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Both callers pass true, which first makes the root current. Clearing the current node's
     * children forces them to be fetched again through loadTreeNodeList when the view refreshes.
     */
    private void refreshTree(boolean isRefreshAll) {
        if (isRefreshAll) {
            this.getTreeModel().setCurrentNodeId(this.getTreeModel().getRoot().getId());
        }
        this.getCurrentNode().setChildren(null);
        this.getTreeListView().refreshTreeView();
    }
}
