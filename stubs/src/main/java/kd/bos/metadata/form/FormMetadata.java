// Stand-in of the platform's form metadata: a bos_formmeta record of the store gives the form's
// entity ("entity", the form id when blank) and its attachment panels ("items" rows: key, type
// attachmentpanel, name). A form without a record has only its entity.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.tmc.fbp.common.util.EmptyUtil;

public class FormMetadata {

    public static final String ENTITY = "bos_formmeta";

    private final String id;
    private final DynamicObject form;
    private final List<AbstractElement> items = new ArrayList<>();

    public FormMetadata(String id) {
        this.id = id;
        form = Store.load(ENTITY, id, null);
        for (DynamicObject item : form == null ? new ArrayList<DynamicObject>() : form.getDynamicObjectCollection("items")) {
            String type = item.getString("type");
            if ("attachmentpanel".equals(type)) {
                items.add(new AttachmentPanelAp(item.getString("key"), item.getString("name")));
            } else {
                throw new IllegalArgumentException("unknown control type " + type + " of form " + id);
            }
        }
    }

    public String getEntityId() {
        return form == null || EmptyUtil.isEmpty(form.getString("entity")) ? id : form.getString("entity");
    }

    public List<AbstractElement> getItems() {
        return items;
    }
}
