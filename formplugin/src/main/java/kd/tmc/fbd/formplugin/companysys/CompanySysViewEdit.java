/*
 * Lets a user assemble an organization view as a tree: the left tree shows the organizations of
 * the default view schema, and the right tree holds the view being edited, which grows and shrinks
 * through add, drag and remove actions. Both trees are kept in the page cache as JSON, the left
 * under UNIT_ROOT and BIZUNITTREE and the right under VIEW_ROOT, and each edit deserializes a
 * copy, changes it, updates the tree control and writes the copy back. afterBindData fills these
 * caches and, for an existing view, stores the opening state of the right tree under
 * VIEW_NODE_CACHE. After a successful bizsave, afterDoOperation saves the header and
 * authorizations, registers the view schema and diffs the right tree against that opening state to
 * get delete and add parameters; more than SAVE_SYNC changes go to a background task that
 * clientCallBack polls, and the rest are applied at once. The user and role entries are filled
 * from authorization rows in afterLoadData.
 */
package kd.tmc.fbd.formplugin.companysys;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.ViewSchemaParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbd.common.helper.CompanySysViewHelper;
import kd.tmc.fbd.common.util.BDUtil;
import kd.tmc.fbd.common.util.CompanySysUtil;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CompanySysAuthScopeEnum;
import kd.tmc.fbp.common.enums.CompanySysAuthTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.collections.MapUtils;

/**
 * Form plugin that handles button clicks, node checks, drags and searches on both trees. Its
 * instance fields hold only the two tree controls; all tree content lives in the page cache, so
 * any change to a tree must be written back there to survive the request.
 */
public class CompanySysViewEdit extends AbstractBasePlugIn implements ClickListener, TreeNodeCheckListener, TreeNodeDragListener, SearchEnterListener, TreeNodeClickListener {

    private final static Log logger = LogFactory.getLog(CompanySysViewEdit.class);

    private static final String BIZUNITTREE = "bizunittree";
    private static final String BIZVIEWTREE = "bizviewtree";
    private static final String ISCHECKUNITCHILD = "ischeckunitchild";
    private static final String BTN_UNCHECKUNIT = "btn_uncheckunit";
    private static final String BTN_ADDNODE = "btn_addnode";
    private static final String BTN_DELETENODE = "btn_deletenode";
    /**
     * Key of the save bar item, which is disabled together with the add and remove buttons while a
     * background save runs or while the view lock is held elsewhere.
     */
    private static final String BTN_SAVE = "bar_save";

    /**
     * Page-cache key for the JSON of the left tree built in afterBindData; drag, check and
     * node-assembly lookups read the left tree from here.
     */
    private static final String UNIT_ROOT = "unittreenode";
    /**
     * Page-cache key for the JSON of the right tree being edited; getViewRootNodes reads the same
     * key by its literal value, and every add, remove or drag writes the updated tree back here.
     */
    private static final String VIEW_ROOT = "viewtreenode";
    /**
     * Page-cache key for the full id-to-attributes map of the default view schema, used to look up
     * the long numbers of checked nodes.
     */
    private static final String ALL_NODE_CACHE = "allNodeCache";
    /**
     * Page-cache key for the right tree as it stood when the form opened; compareTreeNodeSave
     * reads it by its literal value as the baseline of the save diff, and it is not written for a
     * new record.
     */
    private static final String VIEW_NODE_CACHE = "viewNodeCache";

    private TreeView bizunittree;

    private TreeView bizviewtree;

    /**
     * Threshold of changed nodes: a diff with more than 50 deletes plus adds is saved by a
     * background task, 50 or fewer synchronously. For example, 30 deletes and 21 adds make 51 and
     * go to the background.
     */
    private final static int SAVE_SYNC = 50;

    @Override
    public void initialize() {
        super.initialize();
        bizunittree = this.getView().getControl(BIZUNITTREE);
        bizviewtree = this.getView().getControl(BIZVIEWTREE);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{ISCHECKUNITCHILD, BTN_UNCHECKUNIT, BTN_ADDNODE, BTN_DELETENODE});
        this.bizunittree.addTreeNodeCheckListener(this);
        this.bizviewtree.addTreeNodeCheckListener(this);
        this.bizunittree.addTreeNodeDragListener(this);
        this.bizviewtree.addTreeNodeDragListener(this);
        Search orgsearchap = this.getView().getControl("orgsearchap");
        orgsearchap.addEnterListener(this);
        Search viewsearchap = this.getView().getControl("viewsearchap");
        viewsearchap.addEnterListener(this);
    }

    @Override
    public void click(EventObject e) {
        String key = ((Control) e.getSource()).getKey();
        switch (key) {
            case BTN_ADDNODE:
                this.addNode();
                break;
            case BTN_DELETENODE:
                this.deleteNode();
                break;
            // Replaces the whole right tree with a single node copied from the root of the left
            // tree cached under BIZUNITTREE, carrying its parent id, id and text but no children.
            case "clear":
                TreeNode bizTree = SerializationUtils.fromJsonString(this.getPageCache().get(BIZUNITTREE), TreeNode.class);
                this.bizviewtree.deleteAllNodes();
                this.bizviewtree.addNode(new TreeNode(bizTree.getParentid(), bizTree.getId(), bizTree.getText()));
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("orgproperty".equals(name)) {
            // 变化前后的数据变化集合
            ChangeData changeData = e.getChangeSet()[0];
            // 属性值新值
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            this.filterProperty(newValue);
        } else if ("scope".equals(name)) {
            ChangeData changeData = e.getChangeSet()[0];
            String scopeVal = (String) changeData.getNewValue();
            // Only the switch to the auth scope acts; other scope values leave the entries
            // untouched.
            if (CompanySysAuthScopeEnum.AUTH.getValue().equals(scopeVal)) {
                this.setCreatorAuth();
            }
        }
    }

    /**
     * Rebuilds only the left tree control: the filtered map supplies the nodes shown and the
     * unfiltered map supplies their ancestors. A null value leaves the filter null, so the whole
     * schema is loaded. The UNIT_ROOT and BIZUNITTREE caches are not written here, so later
     * lookups in those caches still see the unfiltered tree.
     */
    private void filterProperty(DynamicObject newValue) {
        this.bizunittree.deleteAllNodes();
        QFilter qf = null;
        if (newValue != null) {
            qf = new QFilter("org.orgpattern.name", "=", newValue.getString("name"));
        }
        String mainViewId = getPageCache().get("mainViewId");
        Map<String, Map<String, String>> unitTreeMap = CompanySysUtil.getAllOrgByViewId(Long.parseLong(mainViewId), qf);
        Map<String, Map<String, String>> allTreeMap = CompanySysUtil.getAllOrgByViewId(Long.parseLong(mainViewId));
        Map<String, List<Map<String, String>>> flatOrgTreeMap = CompanySysUtil.getOrgTreeMap(unitTreeMap);
        TreeNode unitRoot = CompanySysUtil.createTreeNode(unitTreeMap);
        // When no root can be built from the filtered map, getInfo rewires each filtered node to
        // its nearest filtered ancestor or to the top of the full map, and the cached left-tree
        // root is put back into the map if the filter removed it, so the second build has a root
        // to start from.
        if (unitRoot == null) {
            getInfo(unitTreeMap, allTreeMap);
            TreeNode tree = SerializationUtils.fromJsonString(this.getPageCache().get(UNIT_ROOT), TreeNode.class);

            if (unitTreeMap.get(tree.getId()) == null) {
                unitTreeMap.put(tree.getId(), allTreeMap.get(tree.getId()));
            }
            unitRoot = CompanySysUtil.createTreeNode(unitTreeMap);
            flatOrgTreeMap = CompanySysUtil.getOrgTreeMap(unitTreeMap);
        }
        // Passes the flat parent-to-children map and the root id to
        // CompanySysUtil.createChildNodes before the finished root is added to the control.
        CompanySysUtil.createChildNodes(flatOrgTreeMap, unitRoot.getId(), unitRoot);
        this.bizunittree.addNode(unitRoot);
    }

    /**
     * Rows whose user reference is null are ignored, so an entry holding only empty rows counts as
     * empty and receives the creator. The fill runs between beginInit and endInit, as in
     * afterLoadData, and updateView then refreshes the grid. The row gets defaultuser "D", which
     * checkDeleteUser uses to block its removal.
     */
    private void setCreatorAuth() {
        List<DynamicObject> userEntity = this.getModel().getEntryEntity("userentity");
        if (CollectionUtils.isNotEmpty(userEntity)) {
            userEntity = userEntity.stream().filter(t -> Objects.nonNull(t.get("user"))).collect(Collectors.toList());
        }
        if (CollectionUtils.isEmpty(userEntity)) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            Long creatorId = ((DynamicObject)this.getModel().getValue("creator")).getLong("id");
            model.beginInit();
            List<Map<String, Object>> mapList = loadUserByIds(Collections.singletonList(creatorId), creatorId);
            TmcViewInputHelper.batchFillEntity("userentity", model, mapList);
            model.endInit();
            this.getView().updateView("userentity");
        }
    }

    /**
     * Rewrites the parentid of every entry of unitTreeMap in place, using getParent against the
     * full map. The first node of the full map whose parentid is "0" is passed along as the
     * fallback parent for ids the full map lacks.
     */
    private void getInfo(Map<String, Map<String, String>> unitTreeMap, Map<String, Map<String, String>> allTreeMap) {
        Map<String, String> parentMap = null;
        Optional<Map<String, String>> opt = allTreeMap.values().stream().filter(item -> "0".equals(item.get("parentid"))).findFirst();
        if (opt.isPresent()) {
            parentMap = opt.get();
        }
        for (Map.Entry<String, Map<String, String>> unitTree : unitTreeMap.entrySet()) {
            Map<String, String> map = allTreeMap.get(unitTree.getKey());
            // Each key is looked up in the full map before its parent is searched, so every key of
            // unitTreeMap is expected to be present in allTreeMap.
            unitTreeMap.get(unitTree.getKey()).put("parentid", getParent(map.get("id"), allTreeMap, unitTreeMap, parentMap));
        }
    }

    /**
     * <br>方法说明: 根据入参id返回父节点id方法
     *
     * @param key          组织id
     * @param allTreeMap   全部组织的构造树
     * @param unitTreeMap  过滤组织筛选后的构造树
     * @param parentMap    全局唯一一颗树根节点
     * @return java.lang.String key的直接父节点id
     */
    private String getParent(String key, Map<String, Map<String, String>> allTreeMap, Map<String, Map<String, String>> unitTreeMap, Map<String, String> parentMap) {
        String parent = "";
        // Walks upward through allTreeMap until an ancestor that is in unitTreeMap is found or the
        // top is reached. Example: full map 1 (parent 0), 2 (parent 1), 3 (parent 2) and filtered
        // map {3}: from 3 the walk moves to 2, then to 1, then reads parent "0" from node 1 and
        // returns "1".
        do {
            if (allTreeMap.containsKey(key)) {
                Map<String, String> map = allTreeMap.get(key);
                key = map.get("parentid");
                if (unitTreeMap.containsKey(key)) {
                    parent = key;
                } else if ("0".equals(key)) {
                    parent = map.get("id");
                }
            } else if (null != parentMap) {
                parent = parentMap.get("id");
            } else {
                Set<String> parentids = allTreeMap.values().stream().map(item -> item.get("parentid")).collect(Collectors.toSet());
                Set<String> orgids = allTreeMap.values().stream().map(item -> item.get("id")).collect(Collectors.toSet());
                parentids.removeAll(orgids);
                Optional<Map<String, String>> first = allTreeMap.values().stream().filter(item -> parentids.contains(item.get("parentid")) && allTreeMap.containsKey(item.get("id"))).findFirst();
                if(first.isPresent()){
                    parent = first.get().get("id");
                }
                break;
            }

        } while (StringUtils.isBlank(parent));
        return parent;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate operate = (AbstractOperate) e.getSource();
        String opKey = operate.getOperateKey();
        switch (opKey) {
            case "bizsave":
                TreeNode viewTreeNode = this.getCachedRoot(VIEW_ROOT);
                if (Objects.isNull(viewTreeNode)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请添加资金组织。", "CompanySysViewEdit_0", "tmc-fbd-formplugin"));
                    e.setCancel(true);
                }
                break;
            case "deleteentry":
                Object entryId = operate.getParameter().get("entryId");
                if ("userentity".equals(entryId)) {
                    this.checkDeleteUser(e);
                }
                break;
        }
    }

    /**
     * Cancels the delete if any selected row is the creator row marked "D" by loadUserByIds; the
     * tip is shown once for each such row, and the loop goes on through all selected rows.
     */
    private void checkDeleteUser(BeforeDoOperationEventArgs e) {
        // 拿到所选行
        int[] select = ((EntryGrid) this.getControl("userentity")).getSelectRows();
        DynamicObjectCollection userEntity = this.getModel().getEntryEntity("userentity");
        for (int idx : select) {
            String defaultUser = userEntity.get(idx).getString("defaultuser");
            if ("D".equals(defaultUser)) {
                this.getView().showTipNotification(ResManager.loadKDString("该用户为视图创建用户，不可删除。", "CompanySysViewEdit_10", "tmc-fbd-formplugin"));
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e){

        boolean isBizSave = Objects.nonNull(e.getOperationResult()) && e.getOperationResult().isSuccess() && e.getOperateKey().equals("bizsave");
        if(isBizSave){
            Long id = (Long) this.getModel().getValue("id");
            Long pkId = saveModelValue();
            addViewAuth(pkId, EmptyUtil.isEmpty(id));
            if (CompanySysViewHelper.idDefaultViewId(id)) {
                getModel().setDataChanged(false);
                this.getView().returnDataToParent(true);
                this.getView().close();
                return;
            }
            logger.info("资金视图数据保存开始---");
            boolean isAddViewSchema = false;
            String msg;
            // Schema registration and tree synchronization share a new transaction, so an
            // exception rolls both back; the header and authorization saves done above sit outside
            // it.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    TreeNode viewRootNode = this.getViewRootNodes();
                    msg = addViewSchema(pkId);
                    // Tree changes are pushed only when the schema saved; otherwise the schema
                    // error becomes msg.
                    if (EmptyUtil.isEmpty(msg)) {
                        isAddViewSchema = true;
                        List<OrgParam> orgParams = this.compareTreeNodeSave(viewRootNode);
                        // checkOrgParams joins the messages of the failed parameters, and an empty
                        // string means every parameter succeeded.
                        msg = checkOrgParams(orgParams);
                    }
                } catch (Throwable ex) {
                    logger.error(ex);
                    txHandle.markRollback();
                    // The rollback undoes the view schema too.
                    isAddViewSchema = false;
                    msg = ex.getMessage();
                }
            }
            logger.info("资金视图数据保存结束---");
            // Any message is shown for 6000 ms. When the schema did register but node changes
            // failed, the saved header and authorization rows are kept.
            if (EmptyUtil.isNoEmpty(msg)) {
                getView().showTipNotification(msg, 6000);
                // 新增时视图方案未保存成功，同时删除fbd_companysysviewsch和fbd_companysysauth数据
                if (EmptyUtil.isEmpty(id) && !isAddViewSchema) {
                    DeleteServiceHelper.delete("fbd_companysysviewsch", new QFilter[]{new QFilter("id", "=", pkId)});
                    DeleteServiceHelper.delete("fbd_companysysauth", new QFilter[]{new QFilter("companysysview", "=", pkId)});
                }
            }else if(StringUtils.isNotBlank(getPageCache().get("bizsave"))){
                this.getView().showSuccessNotification(ResManager.loadKDString("已经提交后台任务保存。","CompanySysViewEdit_12","tmc-fbd-formplugin"));
            }else{
                getModel().setDataChanged(false);
                this.getView().returnDataToParent(true);
                this.getView().close();
            }
        }
    }

    /**
     * For a new view there is no snapshot, so every node of the current tree becomes an add. Only
     * the delete params are returned, so the caller's failure check covers deletions only. A save
     * handed to the background task returns none: the task owns the params and reports through
     * the page cache.
     */
    private List<OrgParam> compareTreeNodeSave(TreeNode viewRootNode) {
        // The baseline is the tree cached by afterBindData when the form opened, not the state
        // after the edits.
        String cache = getPageCache().get("viewNodeCache");
        TreeNode viewCache = null;
        if (StringUtils.isNotEmpty(cache)) {
            viewCache = SerializationUtils.fromJsonString(cache, TreeNode.class);
        }
        List<OrgParam> delParams = new ArrayList<>(16);
        List<Tuple<Integer, OrgParam>> addParams = new ArrayList<>(16);
        // The root is compared at level 0, and each add tuple carries the depth of its node.
        compareTree(delParams, addParams, viewRootNode, viewCache, 0);

        // 变更节点数超过阈值时使用后台任务保存
        this.getPageCache().remove("bizsave");
        if(delParams.size()+addParams.size()>SAVE_SYNC){
            this.getPageCache().put("bizsave", "start");
            Object value = this.getModel().getValue("number");
            // The task receives the request context, the page id, the view number and both
            // parameter lists; the buttons are then disabled and a 500 ms callback starts polling
            // the flag.
            CompanySysViewSaveTask saveTask = new CompanySysViewSaveTask(RequestContext.get(), this.getView().getPageId(), value.toString(), addParams, delParams);
            ThreadPools.executeOnce(CompanySysViewSaveTask.class.getName(), saveTask);
            this.getView().setEnable(false, BTN_SAVE, BTN_ADDNODE, BTN_DELETENODE);
            this.getView().addClientCallBack("bizsave", 500);
            return new ArrayList<>(0);
        }else{
            CompanySysViewHelper.syncOrgUnitDuty(delParams, addParams);
        }
        return delParams;
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        if ("bizsave".equals(e.getName())) {
            String res = this.getPageCache().get("bizsave");
            if ("success".equals(res)) {
                this.getView().returnDataToParent(true);
                this.getView().close();
            } else if ("fail".equals(res)) {
                this.getView().returnDataToParent(false);
                this.getView().close();
            } else {
                this.getView().addClientCallBack("bizsave", 500);
            }
        }
    }

    /**
     * Diffs an edited subtree against the snapshot subtree matched to it. Nodes match only when
     * both id and parent id are equal, so a node moved under a new parent is deleted at its old
     * place and added at its new one together with its subtree. Example: snapshot A with child B,
     * edited tree A with new child C and B under C: A matches, C is added at level 1, B at level
     * 2, and the snapshot B is deleted.
     */
    private void compareTree(List<OrgParam> delParams,
                             List<Tuple<Integer, OrgParam>> addParams, TreeNode node, TreeNode cache, int level) {
        if (Objects.isNull(node)) {
            if (Objects.nonNull(cache)) {
                //该节点被删除,包括其子节点一起删除
                delParams.addAll(getRevertNodeAndChildParam(cache));
            }
            return;
        }
        if (Objects.isNull(cache)) {
            //该节点为新增节点
            addParams.add(Tuple.create(level, buildParam(node)));
            compareChild(delParams, addParams, node, null, level + 1);
        } else {
            if (this.isTreeNodeEqual(node, cache)) {
                //缓存的节点与实时构造的节点一致，继续对比子节点
                compareChild(delParams, addParams, node, cache, level + 1);
            } else {
                //该节点为新增节点，将其在缓存中下的所有节点删除
                addParams.add(Tuple.create(level, buildParam(node)));
                compareChild(delParams, addParams, node, null, level + 1);
                //在缓存中，将节点与其下节点删除
                delParams.addAll(getRevertNodeAndChildParam(cache));
            }
        }
    }

    /**
     * Pairs each edited child with a snapshot sibling through findNode, removes each matched
     * snapshot child from the list as it goes, and deletes the snapshot children left over, each
     * with its subtree. The removal changes only the deserialized snapshot. With no edited
     * children, every snapshot child is deleted.
     */
    private void compareChild(List<OrgParam> delParams,
                              List<Tuple<Integer, OrgParam>> addParams, TreeNode node, TreeNode cache, int level) {
        List<TreeNode> children = node.getChildren();
        List<TreeNode> cacheChi = Objects.nonNull(cache) ? cache.getChildren() : null;
        if (CollectionUtils.isEmpty(children)) {
            Optional.ofNullable(cacheChi).orElseGet(Collections::emptyList).stream().flatMap(t -> getRevertNodeAndChildParam(t).stream())
                    .filter(Objects::nonNull).forEach(delParams::add);
            return;
        }
        for (TreeNode child : children) {
            TreeNode findCache = this.findNode(child, cacheChi);
            // level already holds the child depth, incremented by the caller.
            compareTree(delParams, addParams, child, findCache, level);
            if (null != findCache && null != cacheChi) {
                cacheChi.remove(findCache);
            }
        }
        Optional.ofNullable(cacheChi).orElseGet(Collections::emptyList).stream().flatMap(t -> getRevertNodeAndChildParam(t).stream())
                .filter(Objects::nonNull).forEach(delParams::add);
    }

    private List<OrgParam> getRevertNodeAndChildParam(TreeNode treeNode) {
        // Reversing the breadth-first order puts deeper nodes before their ancestors. Example: A
        // with children B and C, and D under B: the walk gives A, B, C, D, and the params come out
        // for D, C, B, A.
        List<TreeNode> list = this.bsf(treeNode);
        List<OrgParam> params = list.stream().map(this::buildParam).collect(Collectors.toList());
        Collections.reverse(params);
        return params;
    }

    private List<TreeNode> bsf(TreeNode treeNode) {
        // Breadth-first listing of a node and all its descendants; a null node gives an empty
        // list.
        Queue<TreeNode> queue = new LinkedList<>();
        List<TreeNode> list = new ArrayList<>(16);
        if (Objects.isNull(treeNode)) {
            return list;
        }
        queue.add(treeNode);
        while (!queue.isEmpty()) {
            TreeNode cur = queue.remove();
            if (CollectionUtils.isNotEmpty(cur.getChildren())) {
                queue.addAll(cur.getChildren());
            }
            list.add(cur);
        }
        return list;
    }

    private TreeNode findNode(TreeNode node, List<TreeNode> cacheList) {
        // Returns the first snapshot node with the same id and parent id, or null for a null or
        // empty list.
        if (CollectionUtils.isEmpty(cacheList)) {
            return null;
        }
        for (TreeNode cache : cacheList) {
            if (this.isTreeNodeEqual(node, cache)) {
                return cache;
            }
        }
        return null;
    }

    private boolean isTreeNodeEqual(TreeNode node, TreeNode cache) {
        // Two nodes count as the same only if both id and parent id are equal; text and children
        // are ignored.
        return Objects.equals(node.getId(), cache.getId()) && Objects.equals(node.getParentid(), cache.getParentid());
    }

    private OrgParam buildParam(TreeNode node) {
        // Node ids must parse as long values. The root's empty parent id becomes 0, and the duty
        // is the view number, the same value that addViewSchema registers as the schema number.
        OrgParam param = new OrgParam();
        param.setId(Long.parseLong(node.getId()));
        String parentId = node.getParentid();
        param.setDuty(this.getViewSchemaNumber());
        param.setParentId((parentId.equals("") ? 0 : Long.parseLong(parentId)));
        return param;
    }

    private String checkOrgParams(List<OrgParam> orgParams) {
        // Appends the message of every failed param with no separator; an empty result means all
        // succeeded or the list was empty.
        StringBuilder str = new StringBuilder();
        for (OrgParam orgParam : orgParams) {
            if (!orgParam.isSuccess()) {
                str.append(orgParam.getMsg());
            }
        }
        return str.toString();
    }

    private Long saveModelValue() {
        // An existing view is reloaded and updated; a new one starts with the current user as
        // creator, enabled, audited status and tree type "08", the same type that addViewSchema
        // registers. The header fields are copied from the model, the record goes through the save
        // operation, and its id is read back from the object afterwards to serve as pkId for the
        // later steps.
        IDataModel model = this.getModel();
        Long id = (Long) model.getValue("id");
        DynamicObject fundOrg = null;
        if (EmptyUtil.isNoEmpty(id)) {
            fundOrg = TmcDataServiceHelper.loadSingle(id, "fbd_companysysviewsch");
        } else {
            fundOrg = TmcDataServiceHelper.newDynamicObject("fbd_companysysviewsch");
            fundOrg.set("creator", RequestContext.get().getCurrUserId());
            fundOrg.set("enable", BaseEnableEnum.ENABLE.getValue());
            fundOrg.set("status", BillStatusEnum.AUDIT.getValue());
            fundOrg.set("treetype", "08");
        }
        fundOrg.set("id", id);
        fundOrg.set("number", this.getModel().getValue("number"));
        fundOrg.set("name", this.getModel().getValue("name"));
        fundOrg.set("description", this.getModel().getValue("description"));
        fundOrg.set("scope", this.getModel().getValue("scope"));
        TmcOperateServiceHelper.execOperate("save", "fbd_companysysviewsch", new DynamicObject[]{fundOrg}, OperateOption.create());
        return fundOrg.getLong("id");
    }

    private String addViewSchema(Long pkId) {
        // Registers or updates the organization view schema under the view's number and name with
        // type "08". customId is set to pkId in every case, while the schema id is pkId only when
        // a cached bos_org_viewschema row with that id exists, and 0 otherwise. Returns the
        // service's error message, or an empty string on success.
        ViewSchemaParam view = new ViewSchemaParam();
        view.setNumber(this.getViewSchemaNumber());
        view.setName(this.getModel().getValue("name").toString());
        view.setViewType("08");
        Long id = 0L;

        Map<Object, DynamicObject> viewSchemas = BusinessDataServiceHelper.loadFromCache("bos_org_viewschema", "id", new QFilter[]{new QFilter("id", "=", pkId)}, null);
        Long newId = (viewSchemas == null || viewSchemas.size() == 0) ? id : pkId;

        view.setCustomId(pkId);
        view.setId(newId);
        OrgApiResult result = OrgUnitServiceHelper.saveOrgViewSchema(view);
        if (!result.isSuccess()) {
            return result.getErrorMsg();
        }
        return "";
    }

    private void addViewAuth(Long pkId, boolean isNew) {
        // With the auth scope, the user ids (non-null, positive, distinct) and the role ids
        // (non-null, distinct) from the two entries are merged with the creator into the view's
        // authorization rows. With any other scope, an edited view loses its authorization rows.
        String scope = (String) this.getModel().getValue("scope");
        if (CompanySysAuthScopeEnum.AUTH.getValue().equals(scope)){
            List<DynamicObject> userEntity = this.getModel().getEntryEntity("userentity");
            List<DynamicObject> roleEntity = this.getModel().getEntryEntity("roleentity");
            List<Long> userIds = Optional.ofNullable(userEntity).orElseGet(Collections::emptyList).stream()
                    .filter(t -> Objects.nonNull(t.getDynamicObject("user")))
                    .map(t -> t.getDynamicObject("user").getLong("id"))
                    .filter(t -> t > 0)
                    .distinct()
                    .collect(Collectors.toList());
            List<String> roleIds = Optional.ofNullable(roleEntity).orElseGet(Collections::emptyList).stream()
                    .filter(t -> Objects.nonNull(t.getDynamicObject("rolename")))
                    .map(t -> t.getDynamicObject("rolename").getString("id"))
                    .distinct()
                    .collect(Collectors.toList());
            Long creatorId = ((DynamicObject)this.getModel().getValue("creator")).getLong("id");
            CompanySysViewHelper.mergeCompanySysViewAuth(Collections.singletonList(pkId), userIds, roleIds, creatorId);
        } else if (!isNew) {
            // 授权范围不为授权，新增时无需删除
            DeleteServiceHelper.delete("fbd_companysysauth", new QFilter[]{new QFilter("companysysview", "=", pkId)});
        }
    }

    private void deleteNode() {
        // Removes each checked node of the right tree from both the cached tree and the control.
        // Checking the root clears the whole tree, resets the child-check flag and ends the loop
        // for the nodes after it. A parent left without children gets a null child list before it
        // is redrawn and expanded. The result, null after a root removal, is written back to
        // VIEW_ROOT.
        List<Map<String, Object>> checkedNodes = this.bizviewtree.getTreeState().getCheckedNodes();
        TreeNode viewRoot = this.getViewRootNodes();
        if (checkedNodes.size() == 0 || viewRoot == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择要移除的组织。", "CompanySysViewEdit_1", "tmc-fbd-formplugin"));
            return;
        }
        for (Map<String, Object> node : checkedNodes) {
            if (viewRoot == null) {
                break;
            }
            TreeNode checkNodeInfo = CompanySysUtil.getTreeNodeById((String) node.get("id"), viewRoot);
            if (checkNodeInfo != null) {
                String parentId = checkNodeInfo.getParentid();
                if (parentId.equals("")) {
                    viewRoot = null;
                    this.bizviewtree.deleteAllNodes();
                    this.setCheckChildren(false);
                } else {
                    if (viewRoot != null) {
                        viewRoot.deleteChildNode(checkNodeInfo.getId());
                    }
                    this.bizviewtree.deleteNode(checkNodeInfo.getId());
                    TreeNode parentNode = CompanySysUtil.getTreeNodeById(parentId, viewRoot);
                    if (parentNode.getChildren() == null || (parentNode.getChildren() != null && parentNode.getChildren().isEmpty())) {
                        parentNode.setChildren(null);
                    }
                    this.bizviewtree.updateNode(parentNode);
                    this.bizviewtree.expand(parentId);
                }
            }
        }
        this.getPageCache().put(VIEW_ROOT, SerializationUtils.toJsonString(viewRoot));
    }

    /**
     * 处理逻辑：
     * 1.判断数据是否合理：不能选中源数据，只能拖动组织。
     * 2.更新树的信息：
     *  1 找到将要更新的节点树
     *  2 往前找找到父节点中不在需要删除的节点
     *  3 往上获取父节点中所有的子节点，并删除需要删除的子节点
     *  4 删除选中的组织信息，并且为了保证顺序，从上到下一次更新
     * @param evt 拖拽事件变量
     */
    public void treeNodeDragged(TreeNodeDragEvent evt) {

        TreeView source = (TreeView) evt.getSource();
        // Only drops onto the right tree are handled.
        if (!BIZVIEWTREE.equalsIgnoreCase(source.getKey())) {
            return;
        }

        // 获取要拖动的节点
        String sourceNodeId = (String) evt.getNodeId();
        if ("".equals(sourceNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("未选中源数据，请重新选择。", "CompanySysViewEdit_2",
                    "tmc-fbd-formplugin"));
            return;
        }
        // 获取拖动时获取目标父节点
        String targetNodeId = (String) evt.getToParentId();

        // 获取根节点
        TreeNode unitRoot = this.getCachedRoot(UNIT_ROOT);
        TreeNode viewRoot = this.getCachedRoot(VIEW_ROOT);
        // 源节点取自组织树，目标节点取自资金视图树
        TreeNode sourceNode = CompanySysUtil.getTreeNodeById(sourceNodeId, unitRoot);
        TreeNode targetNode = CompanySysUtil.getTreeNodeById(targetNodeId, viewRoot);

        // 获取拖动节点的所有子节点
        List<TreeNode> allAppendNodes = getAllChildrenAndSelf(sourceNode);
        // 获取所有的需要更新Id
        List<String> allAppendNodeIds = allAppendNodes.stream()
                .map(TreeNode::getId).collect(Collectors.toList());
        // 获取资金视图中的所有id
        List<TreeNode> allViewNodes = getAllChildrenAndSelf(viewRoot);
        List<String> allViewNodeIds = allViewNodes.stream().map(TreeNode::getId).collect(Collectors.toList());
        // 判断重复的id
        List<String> dumpIds = allAppendNodeIds.stream().filter(allViewNodeIds::contains).collect(Collectors.toList());

        // 确定需要挂接的节点
        TreeNode finalAppendNode = getParentExcludeIds(viewRoot, targetNode, dumpIds);
        String finalAppendNodeId = finalAppendNode.getId();

        // 保存所有需要更新的树
        List<TreeNode> needUpdateNodes = getNeedUpdateNodes(viewRoot, dumpIds);
        // 加入需要拖动的树
        needUpdateNodes.add(targetNode);
        // 从数中删除重复的节点
        removeNodes(viewRoot, dumpIds);

        // 更新节点信息
        if ("".equals(sourceNode.getParentid())) {
            // A dragged left-tree root contributes only its children, each reparented to the
            // anchor; the root itself is not added to the view.
            List<TreeNode> children = sourceNode.getChildren();
            for (TreeNode child : children) {
                child.setParentid(finalAppendNodeId);
                finalAppendNode.addChild(child);
            }
        } else {
            // Any other dragged node is attached with its whole subtree. Example: right tree A
            // with child B, and left node B with child C dropped onto A: B is a duplicate, so it
            // is first removed from A, and then B with C is attached to A again.
            sourceNode.setParentid(finalAppendNodeId);
            finalAppendNode.addChild(sourceNode);
        }
        this.bizviewtree.updateNodes(needUpdateNodes);
        // Expands each ancestor of the anchor and the anchor itself before the tree is cached.
        expandUp(this.bizviewtree, viewRoot, finalAppendNode);
        this.getPageCache().put(VIEW_ROOT, SerializationUtils.toJsonString(viewRoot));
    }

    private TreeNode createRootNode(Map<String, Object> nodeMap) {
        // Builds the right tree's root from a checked left-tree map: empty parent id, opened,
        // level 1 and not a leaf, with the text also used as the full name. The long number comes
        // from the map, where addNode has stored it.
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId((String) nodeMap.get("id"));
        root.setText((String) nodeMap.get("text"));
        root.setIsOpened(true);
        root.setLongNumber((String) nodeMap.get("longnumber"));
        HashMap<String, String> dataMap = new HashMap<>(16);
        dataMap.put("isleaf", "0");
        dataMap.put("level", "1");
        dataMap.put("fullname", (String) nodeMap.get("text"));
        root.setData(dataMap);
        return root;
    }

    private TreeNode getViewRootNodes() {
        // Reads the same key as VIEW_ROOT; a missing or empty value gives null instead of being
        // deserialized.
        String rootNodeStr = this.getPageCache().get("viewtreenode");
        return (!EmptyUtil.isNoEmpty(rootNodeStr)) ? null : SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
    }

    /**
     *
     * @param mapList 选中的节点集合
     * @return 补充长编码后的集合
     */
    private List<Map<String, Object>> getNodeMap(List<Map<String, Object>> mapList) {

        Map<String, Map<String, String>> allTreeNodeCache = getAllTreeNodeCache();
        // Changes the given maps in place and returns the same list; each id is expected to be
        // present in ALL_NODE_CACHE.
        for (Map<String, Object> map : mapList) {
            String nodeId = (String) map.get("id");
            String viewCheckedLongNum = allTreeNodeCache.get(nodeId).get("longnumber");
            map.put("longnumber", viewCheckedLongNum);
        }
        return mapList;
    }

    private void addNode() {

        Map<String, Map<String, String>> allTreeNodeCache = getAllTreeNodeCache();
        List<Map<String, Object>> checkedNodes = this.bizviewtree.getTreeState().getCheckedNodes();

        // 当未选中资金组织的时候，其实是需要构造最基本的组织节点
        if (checkedNodes.size() == 0) {
            List<Map<String, Object>> leftNodes = this.bizunittree.getTreeState().getCheckedNodes();
            if (EmptyUtil.isEmpty(leftNodes)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择资金组织。", "CompanySysViewEdit_3",
                        "tmc-fbd-formplugin"));
                return;
            }
            if (leftNodes.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一个组织做为根节点。", "CompanySysViewEdit_4",
                        "tmc-fbd-formplugin"));
                return;
            }
            Map<String, Object> nodeMap = leftNodes.get(0);
            String nodeId = (String) nodeMap.get("id");
            // Only the part that CompanySysUtil.getLastLongNum returns from the cached long number
            // is stored on the new root.
            String longNumber = CompanySysUtil.getLastLongNum(allTreeNodeCache.get(nodeId).get("longnumber"));
            nodeMap.put("longnumber", longNumber);
            TreeNode rootNodeCache = this.getViewRootNodes();
            if (rootNodeCache != null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一个组织做为父节点。", "CompanySysViewEdit_5",
                        "tmc-fbd-formplugin"));
                return;
            }
            TreeNode rootNode = this.createRootNode(nodeMap);
            this.bizviewtree.addNode(rootNode);
            this.getPageCache().put(VIEW_ROOT, SerializationUtils.toJsonString(rootNode));
            // Sets ischeckunitchild to true once a root exists, without marking the model changed.
            this.setCheckChildren(true);
            return;
        }

        if (checkedNodes.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个组织做为父节点。", "CompanySysViewEdit_6",
                    "tmc-fbd-formplugin"));
            return;
        }

        List<Map<String, Object>> leftNodes = this.bizunittree.getTreeState().getCheckedNodes();
        if (leftNodes.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("尚未选择需要添加的组织。", "CompanySysViewEdit_7",
                    "tmc-fbd-formplugin"));
            return;
        }

        // A single checked left node with an empty parentid is the left tree's root and cannot go
        // under a view node.
        if (leftNodes.size() == 1 && EmptyUtil.isEmpty(leftNodes.get(0).get("parentid"))) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点组织[%s]不支持添加。","CompanySysViewEdit_9",
                    "tmc-fbd-formplugin", leftNodes.get(0).get("text")));
            return;
        }

        Map<String, Object> viewCheckNode = checkedNodes.get(0);
        String viewCheckedId = (String) viewCheckNode.get("id");
        TreeNode viewRoot = this.getCachedRoot(VIEW_ROOT);
        List<TreeNode> viewNodeAll = getAllChildrenAndSelf(viewRoot);
        Set<String> viewIdAll = viewNodeAll.stream().map(TreeNode::getId).collect(Collectors.toSet());

        String checkMsg = this.checkOrgExist(viewIdAll, leftNodes);
        if (EmptyUtil.isNoEmpty(checkMsg)) {
            this.getView().showTipNotification(ResManager.loadKDString("资金组织 [%s] 已存在，请勿重复添加。", "CompanySysViewEdit_8",
                    "tmc-fbd-formplugin", checkMsg));
            return;
        }

        // 子节点添加父节点时需要,删除其他其他节点中的所有重复父节点
        // 修改选中的父节点的子信息
        TreeNode viewCheckedNode = CompanySysUtil.getTreeNodeById(viewCheckedId, viewRoot);
        leftNodes = this.getNodeMap(leftNodes);
        // buildTreeNodeByList receives the checked right node and the enriched maps; any result
        // carrying the view root's id is dropped, so the root never ends up in dumpIds.
        List<TreeNode> unitCheckedNodes = CompanySysUtil.buildTreeNodeByList(viewCheckedNode, leftNodes);
        // 去除根节点
        unitCheckedNodes.removeIf(node -> node.getId().equals(viewRoot.getId()));

        // 获取需要删除的节点
        List<String> dumpIds = unitCheckedNodes.stream()
                .map(TreeNode::getId).filter(viewIdAll::contains).collect(Collectors.toList());
        // 获取所有附加的树信息
        TreeNode finalAppendNode = getAllNode();

        // 保存所有需要更新的树
        List<TreeNode> needUpdateNodes = getNeedUpdateNodes(viewRoot, dumpIds);
        // 加入选中的父节点
        needUpdateNodes.add(viewCheckedNode);
        // 从树中删除重复的节点
        removeNodes(viewRoot, dumpIds);

        // 更新节点在页面显示信息
        this.bizviewtree.updateNodes(needUpdateNodes);

        // 将附加的节点挂到选中的父节点下
        if (finalAppendNode.getChildren() != null) {
            // Only the children of the tree built by getAllNode are moved; each is unchecked in
            // the left tree and reparented to the checked right node, and addChild is used while
            // that node's child list is still null.
            for (TreeNode tre : finalAppendNode.getChildren()) {
                this.clearSelectNode(tre);
                tre.setParentid(viewCheckedNode.getId());
                if (viewCheckedNode.getChildren() == null) {
                    viewCheckedNode.addChild(tre);
                } else {
                    viewCheckedNode.getChildren().add(tre);
                }
            }
        }
        // CompanySysUtil.sortTreeNode is applied to the merged child list, and the checked node is
        // checked again in the control before the tree is cached.
        CompanySysUtil.sortTreeNode(viewCheckedNode.getChildren());
        this.bizviewtree.checkNode(viewCheckedNode);
        this.getPageCache().put(VIEW_ROOT, SerializationUtils.toJsonString(viewRoot));
    }

    /**
     * 检查将要添加的组织是否已存在于视图中
     *
     * @param viewIds  视图中所有的子节点id集合
     * @param leftNodes 将要添加的节点selected集合
     * @return 已存在的组织名称，以逗号分隔；均不存在时返回空字符串
     */
    private String checkOrgExist(Set<String> viewIds, List<Map<String, Object>> leftNodes) {
        StringBuilder str = new StringBuilder();
        for (Map<String, Object> leftNode : leftNodes) {
            if (viewIds.contains(leftNode.get("id"))) {
                str.append(leftNode.get("text")).append(",");
            }
        }

        // The trailing comma is cut. Example: two existing nodes named X and Y build "X,Y," and
        // return "X,Y".
        return EmptyUtil.isEmpty(str) ? str.toString() : str.toString()
                .substring(0,str.length() - 1);
    }

    private void clearSelectNode(TreeNode viewCheckedNode) {
        // Unchecks the node with the same id in the left tree once that node has been moved into
        // the view.
        this.bizunittree.uncheckNode(viewCheckedNode.getId());
    }

    private TreeNode getAllNode() {
        // Builds a tree from the left-tree nodes currently checked, using the full map of the
        // default schema: getSelectInfo keeps only the checked ids, and the fallback when no root
        // can be formed is the same as in filterProperty. The map is loaded twice, once to be
        // narrowed in place and once kept whole for the ancestor walk.
        List<Map<String, Object>> leftNodes = this.bizunittree.getTreeState().getCheckedNodes();
        Long mainViewId = Long.parseLong(getPageCache().get("mainViewId"));

        // 获取树节点相关信息
        Map<String, Map<String, String>> unitTreeMap = getSelectInfo(CompanySysUtil.getAllOrgByViewId(mainViewId), leftNodes);
        removeRepetion(unitTreeMap);

        Map<String, Map<String, String>> allTreeMap = CompanySysUtil.getAllOrgByViewId(mainViewId);
        // 获取树构造信息
        Map<String, List<Map<String, String>>> flatOrgTreeMap = CompanySysUtil.getOrgTreeMap(unitTreeMap);
        // 构造最顶层的树直接父节点
        TreeNode unitRoot = CompanySysUtil.createTreeNode(unitTreeMap);

        if (unitRoot == null) {
            this.getInfo(unitTreeMap, allTreeMap);
            TreeNode tree = SerializationUtils.fromJsonString(this.getPageCache().get(UNIT_ROOT), TreeNode.class);

            if (unitTreeMap.get(tree.getId()) == null) {
                unitTreeMap.put(tree.getId(), allTreeMap.get(tree.getId()));
            }
            unitRoot = CompanySysUtil.createTreeNode(unitTreeMap);
            flatOrgTreeMap = CompanySysUtil.getOrgTreeMap(unitTreeMap);
        }
        CompanySysUtil.createChildNodes(flatOrgTreeMap, unitRoot.getId(), unitRoot);
        return unitRoot;
    }

    // 处理资金视图中已添加的节点信息
    private void removeRepetion(Map<String, Map<String, String>> unitTreeMap) {
        // Works on a list flattened from a fresh copy of the cached right tree: each view node
        // whose id is also a key of the map is dropped from that list, and its children take over
        // its parent id.
        TreeNode viewRootNodes = this.getViewRootNodes();
        List<TreeNode> allViewNodes = this.getAllChildrenAndSelf(viewRootNodes);
        Set<String> nodeIds = unitTreeMap.keySet();

        for (Iterator<TreeNode> it = allViewNodes.iterator(); it.hasNext(); ) {
            TreeNode node = it.next();
            if (nodeIds.contains(node.getId())) {
                // 从视图节点列表中删除
                it.remove();
                if (node.getChildren() != null) {
                    for (TreeNode n : node.getChildren()) {
                        n.setParentid(node.getParentid());
                    }
                }

            }
        }
    }

    private Map<String, Map<String, String>> getSelectInfo(Map<String, Map<String, String>> unitTreeMap,
                                                           List<Map<String, Object>> leftNodes) {
        // Narrows the given map in place to the checked ids and returns the same map; ids are
        // compared as the objects held in the check-state maps.
        List<Object> list = new ArrayList<>(leftNodes.size());
        for (Map<String, Object> leftNode : leftNodes) {
            list.add(leftNode.get("id"));
        }
        unitTreeMap.keySet().retainAll(list);
        return unitTreeMap;
    }


    private TreeNode getCachedRoot(String key) {
        // Deserializes the tree cached under the key on each call, so callers get their own copy
        // to change and must write it back for the change to last.
        return SerializationUtils.fromJsonString(
                getPageCache().get(key), TreeNode.class);
    }

    private String getViewSchemaNumber() {
        // The view number serves both as the schema number and as the duty of every org param.
        return this.getModel().getValue("number").toString();
    }

    @Override
    public void afterBindData(EventObject e) {
        // Builds both trees when the form opens and fills the page cache: mainViewId and
        // ALL_NODE_CACHE from the default schema, the left tree under BIZUNITTREE and UNIT_ROOT,
        // and the right tree under VIEW_ROOT. If the default schema yields no root, the method
        // returns before the right tree, the view lock and the field locks are handled.
        super.afterBindData(e);
        int mode = BDUtil.getRunModeCode();
        if (mode == 2) {
            getView().setVisible(Boolean.FALSE,"labelap","orgproperty");
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Long id = (Long) dataEntity.getPkValue();
        // 获取默认的资金组织根节点，用来初始化 unitTree
        Long orgDefaultViewSchemaId = CompanySysUtil.getDefaultViewSchemaInfoId();
        getPageCache().put("mainViewId", orgDefaultViewSchemaId + "");
        Map<String, Map<String, String>> unitTreeMap = CompanySysUtil.getAllOrgByViewId(orgDefaultViewSchemaId);
        // 保存全量缓存
        getPageCache().put(ALL_NODE_CACHE, SerializationUtils.toJsonString(unitTreeMap));
        // 获取树构造信息
        Map<String, List<Map<String, String>>> flatOrgTreeMap = CompanySysUtil.getOrgTreeMap(unitTreeMap);
        // 构建树
        TreeNode unitRoot = CompanySysUtil.createTreeNode(unitTreeMap);
        if (unitRoot == null) {
            return;
        }
        CompanySysUtil.createChildNodes(flatOrgTreeMap, unitRoot.getId(), unitRoot);
        this.bizunittree.addNode(unitRoot);
        this.getPageCache().put(BIZUNITTREE, SerializationUtils.toJsonString(unitRoot));
        // 根据资金业务组织视图获取视图节点
        Map<String, Map<String, String>> viewTreeMap = CompanySysUtil.getAllOrgByViewId(id);
        // 获取视图的树构造信息
        Map<String, List<Map<String, String>>> flatViewTreeMap = CompanySysUtil.getOrgTreeMap(viewTreeMap);
        // 构造节点
        TreeNode viewRoot = CompanySysUtil.createTreeNode(viewTreeMap);
        // 构造子节点
        if (this.getView().getFormShowParameter().getStatus() != OperationStatus.ADDNEW && viewRoot != null) {
            CompanySysUtil.createChildNodes(flatViewTreeMap, viewRoot.getId(), viewRoot);
            this.setCheckChildren(true);
            // 缓存一份用于保存时对比差异的树结构
            this.getPageCache().put(VIEW_NODE_CACHE, SerializationUtils.toJsonString(viewRoot));
        }
        this.bizviewtree.addNode(viewRoot);

        this.cacheTreeNode(unitRoot, viewRoot);

        String number = dataEntity.getString("number");
        if (StringUtils.isNotBlank(number)) {
            // A distributed lock on the view number is tried once; when it cannot be taken, saving
            // and the add and remove buttons are disabled. The try-with-resources block closes the
            // lock as soon as the check is done.
            try(DLock lock = DLock.create("tmc/fbd/view/" + number).fastMode()) {
                if (!lock.tryLock()) {
                    this.getView().setEnable(false, "bar_save", "btn_addnode", "btn_deletenode");
                    this.getView().showTipNotification(ResManager.loadKDString("该表单还在编辑中。","CompanySysViewEdit_13",
                            "tmc-fbd-formplugin"));
                }
            }
        }
        // Number, name and the view tab stay editable for every view except the default one.
        getView().setEnable(!CompanySysViewHelper.idDefaultViewId(id),"tabview", "number", "name");
    }

    private void cacheTreeNode(TreeNode unitTreeNode, TreeNode viewTreeNode) {
        // Writes the left and right roots under UNIT_ROOT and VIEW_ROOT.
        IPageCache cache = this.getPageCache();
        cache.put(UNIT_ROOT, SerializationUtils.toJsonString(unitTreeNode));
        cache.put(VIEW_ROOT, SerializationUtils.toJsonString(viewTreeNode));
    }

    private Map<String, Map<String, String>> getAllTreeNodeCache() {
        // Deserializes ALL_NODE_CACHE as a raw Map and casts it; the values are the attribute maps
        // read for long numbers.
        String allNodeCache = this.getPageCache().get(ALL_NODE_CACHE);
        return (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(allNodeCache, Map.class);
    }

    /**
     * 树节点勾选事件处理
     */
    public void treeNodeCheck(TreeNodeCheckEvent e) {
        Control treeView = (Control) e.getSource();
        boolean isCheckChild = (Boolean) this.getModel().getValue("ischeckunitchild");
        boolean toCancelCheck = false; // 左侧树勾选已存在于视图树中的节点时，取消该节点的勾选
        String nodeId = (String) e.getNodeId();

        // Checking a left node that is already in the right tree is undone at the end of the
        // handler, after the cascade below has run; only the node itself is unchecked there.
        if(e.getChecked() && treeView.getKey().equals(BIZUNITTREE)){
            TreeNode viewRootNodes = this.getViewRootNodes();
            if(Objects.nonNull(viewRootNodes)){
                List<TreeNode> allChildrenAndSelf = getAllChildrenAndSelf(viewRootNodes);
                Set<String> viewNodeIds = allChildrenAndSelf.stream().map(TreeNode::getId).distinct().collect(Collectors.toSet());
                toCancelCheck = viewNodeIds.contains(nodeId);
            }
        }


        // 给左侧树选中节点
        if (isCheckChild && treeView.getKey().equals(BIZUNITTREE)) {
            // With cascading on, the descendants of the left node, taken from the cached left
            // tree, follow its new state: all are checked if the node is among the checked ids,
            // otherwise all are unchecked.
            TreeNode unitTreeNode = this.getCachedRoot(UNIT_ROOT);
            // 获取所有的子节点
            TreeNode checkNodeInfo = CompanySysUtil.getTreeNodeById(nodeId, unitTreeNode);
            List<String> checkedNodeIds = this.bizunittree.getTreeState().getCheckedNodeIds();
            // 根据选中与否，选中或取消选中所有子节点
            boolean empty = this.bizviewtree.getTreeState().getSelectedNodeId().isEmpty();
            // Add and remove are disabled when the right tree has a selection, every selected id
            // is checked on the left, and the event node has a parent id; an empty right selection
            // enables them.
            boolean containsAll =  empty ? false : checkedNodeIds.containsAll(this.bizviewtree.getTreeState().getSelectedNodeId());
            if (containsAll && StringUtils.isNotBlank(e.getParentNodeId())) {
                this.getView().setEnable(Boolean.FALSE, BTN_ADDNODE, BTN_DELETENODE);
            } else {
                this.getView().setEnable(Boolean.TRUE, BTN_ADDNODE, BTN_DELETENODE);
            }
            List<TreeNode> allChildren = getAllChildren(checkNodeInfo);
            if (checkedNodeIds.contains(nodeId)) {
                // 选中所有的节点
                this.bizunittree.checkNodes(allChildren);
            } else {
                // 取消选中所有的节点
                List<String> allChildrenIds = allChildren.stream().map(TreeNode::getId)
                        .collect(Collectors.toList());
                this.bizunittree.unCheckNodesWithoutChild(allChildrenIds);
            }
        } else if (treeView.getKey().equals(BIZVIEWTREE)) {
            if (e.getChecked()) {
                if (StringUtils.isNotBlank(e.getParentNodeId())) {
                    // 在右侧树勾选非根节点时，若左侧树已选中该节点则禁用添加、移除按钮
                    List<String> selectedNodeIds = this.bizunittree.getTreeState().getSelectedNodeId();
                    this.getView().setEnable(!selectedNodeIds.contains(nodeId), BTN_ADDNODE, BTN_DELETENODE);
                }
            } else {
                // 取消勾选时恢复添加、移除按钮可用
                this.getView().setEnable(Boolean.TRUE, BTN_ADDNODE, BTN_DELETENODE);
            }
        }
        if(toCancelCheck){
            this.bizunittree.unCheckNodeWithoutChild(nodeId);
        }
    }

    private List<TreeNode> getAllChildren(TreeNode parentNode) {
        // Returns all descendants, listing a node's direct children before their own descendants:
        // for A with children B and C, and D under B, the result is B, C, D. A null node or a leaf
        // gives a new empty list that the caller may change.
        if (parentNode == null) {
            return new ArrayList<TreeNode>();
        }
        List<TreeNode> children = parentNode.getChildren();
        if (children == null || children.size() == 0) {
            return new ArrayList<TreeNode>();
        }
        List<TreeNode> result = new ArrayList<>(children);
        for (TreeNode child : children) {
            result.addAll(getAllChildren(child));
        }
        return result;
    }

    private List<TreeNode> getAllChildrenAndSelf(TreeNode parentNode) {
        // Appends the node after its descendants, so it comes last; a null node yields a
        // one-element list holding null.
        List<TreeNode> allChildren = getAllChildren(parentNode);
        allChildren.add(parentNode);
        return allChildren;
    }

    /**
     * 通过需要删除的id集合
     * 逐个得到其父节点不在集合中的树
     * @param viewRoot 整颗树信息
     * @param dumpIds 需要删除的树id集合信息
     * @return 更新后的集合
     */
    private List<TreeNode> getNeedUpdateNodes(TreeNode viewRoot, List<String> dumpIds) {
        List<TreeNode> needUpdateNodes = new ArrayList<>(dumpIds.size());
        // The same ancestor appears once per duplicate beneath it, and the list is passed on as
        // is. Example: duplicates B and C directly under A give A twice.
        for (String dumpId : dumpIds) {
            needUpdateNodes.add(getParentExcludeIds(viewRoot, CompanySysUtil.getTreeNodeById(dumpId, viewRoot), dumpIds));
        }
        return needUpdateNodes;
    }

    /**
     * <br>方法说明: 展开指定节点的所有上级节点
     *
     * @param treeView 树控件
     * @param treeRoot 树信息的根节点
     * @param treeNode 目标节点
     */
    private void expandUp(TreeView treeView, TreeNode treeRoot, TreeNode treeNode) {
        List<TreeNode> parentNodes = this.getParentNodesAndSelf(treeRoot, treeNode);
        parentNodes.forEach(x -> treeView.expand(x.getId()));
    }

    /**
     * <br>方法说明: 返回目标节点的所有父节点与该节点
     *
     * @param treeRoot 树根节点
     * @param treeNode 树中的目标节点
     * @return 节点集合
     */
    private List<TreeNode> getParentNodesAndSelf(TreeNode treeRoot, TreeNode treeNode) {
        List<TreeNode> parentNodes = getParentNodes(treeRoot, treeNode);
        parentNodes.add(treeNode);
        return parentNodes;
    }

    /**
     * <br>方法说明: 返回目标节点的所有父节点
     *
     * @param treeRoot 树根节点
     * @param treeNode 树中的目标节点
     * @return 节点集合
     */
    private List<TreeNode> getParentNodes(TreeNode treeRoot, TreeNode treeNode) {
        String parentId = treeNode.getParentid();
        // Recursion stops at a node with an empty parent id. Traced for C under B under root A,
        // the result is B, A, A, B, because each parent is added here and again by
        // getParentNodesAndSelf.
        if ("".equals(parentId)) {
            return new ArrayList<>();
        }
        List<TreeNode> result = new ArrayList<>();
        TreeNode parentNode = CompanySysUtil.getTreeNodeById(parentId, treeRoot);
        result.add(parentNode);
        result.addAll(getParentNodesAndSelf(treeRoot, parentNode));
        return result;
    }

    /**
     * <br>方法说明: 从目标节点向上查找，返回第一个不在id集合中的节点，
     * 到达根节点时返回根节点
     *
     * @param viewRoot 查找范围根节点
     * @param targetNode 目标节点
     * @param dumpIds 需要排除的节点id集合
     * @return 查找范围的子节点
     */
    private TreeNode getParentExcludeIds(TreeNode viewRoot, TreeNode targetNode, List<String> dumpIds) {
        if (!dumpIds.contains(targetNode.getId())) {
            return targetNode;
        }
        // Example: C under B under A with dumpIds B and C: C and B are passed over and A is
        // returned. A root that is in dumpIds is returned as is.
        String parentId = targetNode.getParentid();
        if ("".equals(parentId)) {
            return targetNode;
        }
        TreeNode parentNode = CompanySysUtil.getTreeNodeById(parentId, viewRoot);
        return this.getParentExcludeIds(viewRoot, parentNode, dumpIds);
    }

    private void removeNodes(TreeNode root, List<String> nodeIds) {
        // Removes each listed node from its parent's child list, then appends the node's children
        // to that list and points them at the parent; missing nodes and the root are skipped.
        // Example: A with child B, and B with children C and D: removing B leaves C and D directly
        // under A.
        for (String nodeId : nodeIds) {
            TreeNode node = CompanySysUtil.getTreeNodeById(nodeId, root);
            if (node == null) {
                continue;
            }
            String parentId = node.getParentid();
            if ("".equals(parentId)) {
                continue;
            }
            List<TreeNode> childNodes = node.getChildren();
            TreeNode parentNode = CompanySysUtil.getTreeNodeById(parentId, root);
            List<TreeNode> parentChilds = parentNode.getChildren();
            parentChilds.removeIf(x -> x.getId().equals(nodeId));

            if (childNodes == null) {
                continue;
            }
            for (TreeNode childNode : childNodes) {
                parentChilds.add(childNode);
                childNode.setParentid(parentId);
            }

        }
    }

    public void search(SearchEnterEvent e) {
        // Runs a name substring query on bos_org ordered by name, unchecks the nodes selected in
        // the tree that belongs to the search box, then checks every match found in that tree;
        // only the first match located receives focus. Blank text does nothing, and cascading
        // applies only to the left box, following ischeckunitchild.
        String text = e.getText();
        Search search = (Search) e.getSource();
        if (StringUtils.isBlank(text)) {
            return;
        }
        QFilter[] qf = new QFilter[]{new QFilter("name", "like", "%".concat(text).concat("%"))};
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,name", qf, "name");
        TreeView orgTree = "orgsearchap".equals(search.getKey()) ? this.getControl(BIZUNITTREE) : this.getControl(BIZVIEWTREE);
        this.unCheckNode(orgTree);
        if (!orgs.isEmpty()) {
            DynamicObject queryOne = orgs.get(0);
            boolean isFirstTime = true;
            for (DynamicObject org : orgs) {
                if (queryOne != null) {
                    boolean containLeaf = "orgsearchap".equals(search.getKey()) ? (Boolean) this.getModel()
                            .getValue(ISCHECKUNITCHILD) : false;
                    if (isFirstTime) {
                        boolean isFind = this.selectNode(orgTree, org, containLeaf, true);
                        if (isFind) {
                            isFirstTime = false;
                        }
                    } else {
                        this.selectNode(orgTree, org, containLeaf, false);
                    }

                }
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Rebuilds the user and role entries from the view's authorization rows each time data
        // loads. The dataChanged flag is saved before the fill and restored after it, so filling
        // the entries does not mark the form modified.
        super.afterLoadData(e);
        long pkId = (Long) this.getModel().getValue("id");
        DynamicObjectCollection authRows = QueryServiceHelper.query("fbd_companysysauth",
                "authtype,authuser.id,authrole.id", new QFilter[]{new QFilter("companysysview", "=", pkId)}, null);
        DynamicObject[] auths = authRows.toArray(new DynamicObject[0]);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 用户分录界面赋值，不产生数据变化
        boolean dataChanged = this.getModel().getDataChanged();
        model.beginInit();
        DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
        long creatorId = Objects.nonNull(creator) ? creator.getLong("id") : 0;
        List<Map<String, Object>> mapList = loadUserEntity(auths, creatorId);
        List<Map<String, Object>> roleList = loadRoleEntity(auths);
        TmcViewInputHelper.batchFillEntity("userentity", model, mapList);
        TmcViewInputHelper.batchFillEntity("roleentity", model, roleList);
        model.endInit();
        this.getView().updateView("userentity");
        getModel().setDataChanged(dataChanged);
    }

    private List<Map<String, Object>> loadUserEntity(DynamicObject[] auths, Long creatorId) {
        // Keeps only the rows whose authtype is the user value and returns null when there are
        // none; the user ids keep the order of the rows.
        List<DynamicObject> userAuths = Arrays.stream(auths).filter( t ->
            CompanySysAuthTypeEnum.USER.getValue().equals(t.getString("authtype"))
        ).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(userAuths)){
            return null;
        }
        List<Long> userIds = userAuths.stream().map(t -> t.getLong("authuser.id")).collect(Collectors.toList());
        return loadUserByIds(userIds, creatorId);
    }

    private List<Map<String, Object>> loadUserByIds(List<Long> userIds, Long creatorId){
        // Builds one entry-row map per user id in the given order, skipping ids with no user data;
        // null means no ids or no user data at all. The main org defaults to 0 and the position to
        // an empty string, which keeps both non-null for the Guava ImmutableMap builder. The
        // creator's row is marked "D", all others "N".
        if(CollectionUtils.isEmpty(userIds)){
            return null;
        }
        List<Map<String, Object>> maps = UserServiceHelper.get(userIds, new String[]{"id", "picturefield", "number", "gender", "isforbidden", "islocked"}, null);
        if(CollectionUtils.isEmpty(maps)){
            return null;
        }
        List<Map<Long, Long>> mainOrgIds = UserServiceHelper.getUserMainOrgId(userIds);
        Map<Long, Long> orgMap = new HashMap<>(mainOrgIds.size());
        // The per-user main-org maps are merged into one lookup; for a repeated user, a later map
        // wins.
        for(Map<Long, Long> map : mainOrgIds){
            orgMap.putAll(map);
        }
        Map<Long, String> jobNameMap = UserServiceHelper.getUserMainJob(userIds);
        // When the service returns a user id twice, the first map is kept.
        Map<Long, Map<String, Object>> userMap =
                maps.stream().collect(Collectors.toMap(t -> Long.valueOf(t.get("id").toString()),
                        Function.identity(), (p, q) -> p));
        List<Map<String, Object>> resList = new ArrayList<>(userIds.size());
        for(Long userId : userIds) {
            Map<String, Object> map = userMap.get(userId);
            if (MapUtils.isEmpty(map)) {
                continue;
            }
            Long mainOrg = orgMap.getOrDefault(userId, 0L);
            String jobName = jobNameMap.getOrDefault(userId, "");
            String defaultUser = userId.equals(creatorId) ? "D" : "N";
            resList.add(ImmutableMap.<String, Object> builder()
                    .put("headimg", map.get("picturefield"))
                    .put("user", map.get("id"))
                    .put("worknumber", map.get("number"))
                    .put("gender", map.get("gender"))
                    .put("position", jobName)
                    .put("mainorg", mainOrg)
                    .put("userforbidden", map.get("isforbidden"))
                    .put("lock", map.get("islocked"))
                    .put("defaultuser", defaultUser)
                    .build());
        }
        return resList;
    }

    private List<Map<String, Object>> loadRoleEntity(DynamicObject[] auths) {
        // Builds one role row per role authorization row, looking the roles up in perm_role by id
        // and skipping rows whose role is not found; null when there are no role rows. Creation
        // time and remark are added only when present, as the Guava builder rejects null values,
        // and a missing disable date becomes an empty string.
        List<DynamicObject> roleAuths = Arrays.stream(auths).filter( t ->
                CompanySysAuthTypeEnum.ROLE.getValue().equals(t.getString("authtype"))
        ).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(roleAuths)){
            return null;
        }
        List<String> roleIds = roleAuths.stream().map(t -> t.getString("authrole.id")).collect(Collectors.toList());
        String selFields = "id,number,remark,createtime,disabledate";
        Map<Object, DynamicObject> roleMap = BusinessDataServiceHelper.loadFromCache("perm_role", selFields,
                new QFilter[]{new QFilter("id", "in", roleIds)});
        List<Map<String, Object>> resList = new ArrayList<>(auths.length);
        for(DynamicObject roleAuth : roleAuths){
            String roleId = roleAuth.getString("authrole.id");
            DynamicObject role = roleMap.get(roleId);
            if(Objects.isNull(role)){
                continue;
            }
            ImmutableMap.Builder<String, Object> roleBuild = ImmutableMap.<String, Object>builder()
                    .put("rolename", roleAuth.getString("authrole.id"))
                    .put("rolecode", role.getString("number"));
            Optional.ofNullable(role.getDate("createtime")).ifPresent(tt -> roleBuild.put("effectdate", tt));
            Optional.ofNullable(role.getString("remark")).ifPresent(tt -> roleBuild.put("roledesc", tt));
            roleBuild.put("disabledate", role.getDate("disabledate") == null ? "" : role.getDate("disabledate"));
            resList.add(roleBuild.build());
        }
        return resList;
    }

    private void unCheckNode(TreeView orgTree) {
        // Unchecks every currently selected node of the given tree.
        List<String> selectedNodeId = orgTree.getTreeState().getSelectedNodeId();
        orgTree.uncheckNodes(selectedNodeId);
    }

    /**
     * <br>方法说明: 查找组织，在树中选中
     *
     * @param orgTree 树控件
     * @param org 组织
     * @param containLeaf 是否级联勾选子节点
     */
    private boolean selectNode(TreeView orgTree, DynamicObject org, boolean containLeaf, boolean isFirstTime) {
        // The path is taken from the left tree cached under BIZUNITTREE, whichever control is
        // being searched. A node on the path matches when its text equals the org name, ignoring
        // case, and it is not the root org.
        TreeNode bizTree = SerializationUtils.fromJsonString(getPageCache().get(BIZUNITTREE), TreeNode.class);
        List<TreeNode> childPathNodes = bizTree.getChildPathNodes(org.getString("id"));
        String rootOrgId = String.valueOf(OrgUnitServiceHelper.getRootOrgId());
        for (TreeNode child : childPathNodes) {
            if (child.getText().equalsIgnoreCase(org.getString("name")) && !rootOrgId.equals(child.getId())) {
                orgTree.showNode(child.getId());
                if (isFirstTime) {
                    orgTree.focusNode(child);
                }
                orgTree.checkNode(child);
                // Passing a built event back into treeNodeCheck lets the cascade to descendants
                // run as it does for a user check.
                if (containLeaf) {
                    TreeNodeCheckEvent tnc = new TreeNodeCheckEvent(orgTree, child.getParentid(), child.getId(), containLeaf);
                    this.treeNodeCheck(tnc);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * <br>方法说明: 设置ischeckunitchild的值
     *
     * @param isCheck isCheck == true 设置为是， isCheck == false 设置为否
     */
    private void setCheckChildren(boolean isCheck) {
        // Sets the flag without marking the model changed, then refreshes the field on the client.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), ISCHECKUNITCHILD, isCheck);
        this.getView().updateView(ISCHECKUNITCHILD);
    }
}
