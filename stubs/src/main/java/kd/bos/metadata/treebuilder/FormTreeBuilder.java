// Stand-in of the host platform: builds the field tree of an entity: the root, then the bill head,
// then one node per head field with the text "Name(key)"; entries follow unless only the head is
// asked for.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.entity.EntityMetadata;

public class FormTreeBuilder {
    public static TreeNode buildEntityFieldsTree(EntityMetadata metadata, EntityFieldTreeBuildOption option) {
        DynamicObjectType type = metadata.getType();
        TreeNode root = new TreeNode(type.getName(), type.getName());
        TreeNode head = new TreeNode("billhead", type.getName());
        root.addChild(head);
        for (Object item : type.getAllFields().values()) {
            DynamicProperty property = (DynamicProperty) item;
            if ("id".equals(property.getName())) {
                continue;
            }
            if (!"entry".equals(property.getType())) {
                head.addChild(new TreeNode(property.getName(), property.getDisplayName() + "(" + property.getName() + ")"));
            } else if (!option.isOnlyBillHead()) {
                root.addChild(new TreeNode(property.getName(), property.getName()));
            }
        }
        return root;
    }
}
