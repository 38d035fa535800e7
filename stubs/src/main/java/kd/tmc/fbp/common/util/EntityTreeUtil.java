// Stand-in of the foundation library's field tree builder over an entity type: a node for each
// header field, and for each entry a node with its fields as children when entries are read.
package kd.tmc.fbp.common.util;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class EntityTreeUtil {

    private static final String ROOT = "billhead";

    public static EntityFieldTreeResult getEntityFieldNodes(EntityFieldTreeOption option) {
        EntityFieldTreeResult result = new EntityFieldTreeResult();
        for (IDataEntityProperty property : option.entityType.getProperties()) {
            if (!(property instanceof EntryProp)) {
                if (offered(option, property)) {
                    result.getNodes().add(new TreeNode(ROOT, property.getName(), property.getDisplayName().getLocaleValue()));
                }
                continue;
            }
            result.getNonFields().add(property.getName());
            TreeNode entry = new TreeNode(ROOT, property.getName(), property.getDisplayName().getLocaleValue());
            for (IDataEntityProperty field : ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties()) {
                String key = property.getName() + "." + field.getName();
                if (!option.readEntryEntity) {
                    result.getNonFields().add(key);
                } else if (offered(option, field)) {
                    entry.addChild(new TreeNode(entry.getId(), key, field.getDisplayName().getLocaleValue()));
                }
            }
            if (option.readEntryEntity) {
                result.getNodes().add(entry);
            }
        }
        return result;
    }

    private static boolean offered(EntityFieldTreeOption option, IDataEntityProperty field) {
        return option.fieldType == null || field.getPropertyType() != null
            && option.fieldType.isAssignableFrom(field.getPropertyType());
    }

    /** The tree of the bill: a root over the nodes. */
    public static TreeNode buildBillTree(List<TreeNode> nodes) {
        TreeNode root = new TreeNode(null, ROOT, ROOT);
        nodes.forEach(root::addChild);
        return root;
    }
}
