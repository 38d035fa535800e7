// Stand-in of the platform's listener of tree node checks.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {

    void treeNodeCheck(TreeNodeCheckEvent e);
}
