// Stand-in of the platform's filter grid of a form.
package kd.bos.metadata.form.control;

import kd.bos.metadata.AbstractElement;

public class FilterGridAp extends AbstractElement {

    public FilterGridAp(String key, String name) {
        super(key, name, false);
    }
}
