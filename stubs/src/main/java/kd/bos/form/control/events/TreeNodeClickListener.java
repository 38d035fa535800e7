// Stand-in of the platform's listener of tree node clicks; nothing raises it here.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
}
