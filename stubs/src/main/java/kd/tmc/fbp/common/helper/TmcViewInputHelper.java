// Stand-in of the foundation library's form input helper: sets values without the change
// event or without marking the data changed, and switches must-input.
package kd.tmc.fbp.common.helper;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;

public class TmcViewInputHelper {

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row) {
        ((AbstractFormDataModel) model).beginInit();
        model.setValue(key, value, row);
        ((AbstractFormDataModel) model).endInit();
        view.updateView(key, row);
    }

    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        boolean changed = model.getDataChanged();
        model.setValue(key, value);
        model.setDataChanged(changed);
    }

    public static void registerMustInput(IFormView view, boolean mustInput, String[] keys) {
        for (String key : keys) {
            FieldEdit edit = view.getControl(key);
            edit.setMustInput(mustInput);
        }
    }
}
