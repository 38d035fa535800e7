// Stand-in of the platform's listener of hyperlink clicks in a grid or list.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
