// Stand-in of the platform's listener of clicks on a tree control's nodes.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    default void treeNodeClick(TreeNodeEvent e) {
    }
}
