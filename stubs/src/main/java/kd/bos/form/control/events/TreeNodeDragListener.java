// Stand-in of the platform's listener of tree node drags.
package kd.bos.form.control.events;

public interface TreeNodeDragListener {

    void treeNodeDragged(TreeNodeDragEvent e);
}
