// Stand-in of the platform's editor of the type field that tells an item-class field which
// base data it refers to.
package kd.bos.form.field;

import host.FormView;

public class ItemClassTypeEdit extends ComboEdit {

    public ItemClassTypeEdit(String key, FormView view) {
        super(key, view);
    }
}
