// Stand-in of the platform's search box: the user's search (host.FormView) reaches its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import host.FormView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public Search(String key, FormView view) {
        super(key, view);
    }

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** The user searches for the text. */
    public void search(String text) {
        new ArrayList<>(listeners).forEach(listener -> listener.search(new SearchEnterEvent(this, text)));
    }
}
