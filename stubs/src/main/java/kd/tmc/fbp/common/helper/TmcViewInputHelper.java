// Stand-in of the foundation library's form input helper: sets values without the change
// event or without marking the data changed, and switches must-input.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.Map;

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

    /** Adds a row to the entry for each map of field values; null adds none. */
    public static void batchFillEntity(String entryKey, AbstractFormDataModel model, List<Map<String, Object>> rows) {
        if (rows == null) {
            return;
        }
        for (Map<String, Object> values : rows) {
            int row = model.createNewEntryRow(entryKey);
            values.forEach((key, value) -> model.setValue(key, value, row));
        }
    }

    public static void registerMustInput(IFormView view, boolean mustInput, String[] keys) {
        for (String key : keys) {
            FieldEdit edit = view.getControl(key);
            edit.setMustInput(mustInput);
        }
    }
}
