package kd.tmc.fbd.common.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 资金组织视图工具类: the orgs of an org view schema (its rows in bos_org_structure) as flat
 * maps, and the tree nodes built from them.
 */
public class CompanySysUtil {

    /** The separator of the segments of a long number. */
    private static final String LONG_NUMBER_SPLIT = "!";

    public static Map<String, Map<String, String>> getAllOrgByViewId(long viewId) {
        return getAllOrgByViewId(viewId, null);
    }

    /**
     * The orgs of the view that pass the filter (on the structure rows, such as
     * org.orgpattern.name), by org id: id, parentid ("0" for a top org), name, number and
     * longnumber.
     */
    public static Map<String, Map<String, String>> getAllOrgByViewId(long viewId, QFilter qf) {
        QFilter viewFilter = new QFilter("view", "=", viewId);
        Map<String, Map<String, String>> orgs = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure",
                "org.id,org.name,org.number,parent.id,longnumber", new QFilter[]{viewFilter, qf}, "longnumber")) {
            Map<String, String> org = new LinkedHashMap<>();
            org.put("id", row.getString("org.id"));
            org.put("parentid", String.valueOf(row.getLong("parent.id")));
            org.put("name", row.getString("org.name"));
            org.put("number", row.getString("org.number"));
            org.put("longnumber", row.getString("longnumber"));
            orgs.put(org.get("id"), org);
        }
        return orgs;
    }

    /** The orgs grouped by parent id; an org that is its own parent is in no group. */
    public static Map<String, List<Map<String, String>>> getOrgTreeMap(Map<String, Map<String, String>> orgMap) {
        return orgMap.values().stream().filter(org -> !org.get("parentid").equals(org.get("id")))
            .collect(Collectors.groupingBy(org -> org.get("parentid"), LinkedHashMap::new, Collectors.toList()));
    }

    /**
     * The node of the top org (parent "0", or itself once relinked) when the orgs form one
     * whole tree under it; null when there is no such org, more than one, or an org whose parent
     * is missing (a part of a tree, which the callers relink under the top org).
     */
    public static TreeNode createTreeNode(Map<String, Map<String, String>> orgMap) {
        List<Map<String, String>> tops = orgMap.values().stream()
            .filter(org -> "0".equals(org.get("parentid")) || org.get("parentid").equals(org.get("id")))
            .collect(Collectors.toList());
        boolean whole = orgMap.values().stream().allMatch(org -> tops.contains(org)
            || orgMap.containsKey(org.get("parentid")));
        if (tops.size() != 1 || !whole) {
            return null;
        }
        TreeNode root = createNode("", tops.get(0));
        root.setIsOpened(true);
        return root;
    }

    /** Hangs the orgs below the parent id under the parent node, and theirs under them. */
    public static void createChildNodes(Map<String, List<Map<String, String>>> flat, String parentId, TreeNode parent) {
        for (Map<String, String> org : flat.getOrDefault(parentId, new ArrayList<>())) {
            TreeNode node = createNode(parentId, org);
            parent.addChild(node);
            createChildNodes(flat, node.getId(), node);
        }
        sortTreeNode(parent.getChildren());
    }

    private static TreeNode createNode(String parentId, Map<String, String> org) {
        TreeNode node = new TreeNode(parentId, org.get("id"), org.get("name"));
        node.setLongNumber(org.get("longnumber"));
        return node;
    }

    /** The node of the id at or below the root; null when absent or without a root. */
    public static TreeNode getTreeNodeById(String id, TreeNode root) {
        if (root == null) {
            return null;
        }
        if (root.getId().equals(id)) {
            return root;
        }
        for (TreeNode child : root.getChildren() == null ? new ArrayList<TreeNode>() : root.getChildren()) {
            TreeNode found = getTreeNodeById(id, child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The last segment of a long number: the org's own number. */
    public static String getLastLongNum(String longNumber) {
        return longNumber.substring(longNumber.lastIndexOf(LONG_NUMBER_SPLIT) + 1);
    }

    /** Nodes under the parent from checked tree nodes (id, text, longnumber). */
    public static List<TreeNode> buildTreeNodeByList(TreeNode parent, List<Map<String, Object>> checkedNodeMaps) {
        List<TreeNode> nodes = new ArrayList<>();
        for (Map<String, Object> map : checkedNodeMaps) {
            TreeNode node = new TreeNode(parent.getId(), (String) map.get("id"), (String) map.get("text"));
            node.setLongNumber((String) map.get("longnumber"));
            nodes.add(node);
        }
        return nodes;
    }

    /** Orders siblings by long number. */
    public static void sortTreeNode(List<TreeNode> children) {
        if (children != null) {
            children.sort(Comparator.comparing(TreeNode::getLongNumber, Comparator.nullsLast(Comparator.naturalOrder())));
        }
    }

    /** The default fund-org view schema: view type 08 flagged isdefault; 0 when there is none. */
    public static Long getDefaultViewSchemaInfoId() {
        DynamicObject schema = QueryServiceHelper.queryOne("bos_org_viewschema", "id", new QFilter[]{
            new QFilter("viewtype", "=", "08"), new QFilter("isdefault", "=", true)});
        return schema == null ? 0L : schema.getLong("id");
    }
}
