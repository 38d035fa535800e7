// Stand-in of the platform's attachment panel of a form.
package kd.bos.metadata.form.control;

import kd.bos.metadata.AbstractElement;

public class AttachmentPanelAp extends AbstractElement {

    public AttachmentPanelAp(String key, String name) {
        super(key, name, false);
    }
}
