// Stand-in of the platform's listener of a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {

    void search(SearchEnterEvent e);
}
