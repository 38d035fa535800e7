// Stand-in of the foundation library's form input helper: sets values without the change
// event or without marking the data changed, fills entries, and switches must-input and
// visibility.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;

public class TmcViewInputHelper {

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row) {
        ((AbstractFormDataModel) model).beginInit();
        model.setValue(key, value, row);
        ((AbstractFormDataModel) model).endInit();
        view.updateView(key, row);
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        setValWithoutPropChgEvt(view, model, key, value, -1);
    }

    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, String[] keys) {
        for (String key : keys) {
            setValWithoutPropChgEvt(view, model, key, null);
        }
    }

    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        boolean changed = model.getDataChanged();
        model.setValue(key, value);
        model.setDataChanged(changed);
    }

    public static void registerMustInput(IFormView view, boolean mustInput, String... keys) {
        for (String key : keys) {
            FieldEdit edit = view.getControl(key);
            edit.setMustInput(mustInput);
        }
    }

    public static void registerVisibleStatus(IFormView view, String[] keys, boolean visible) {
        view.setVisible(visible, keys);
    }

    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, int row, String[] keys) {
        for (String key : keys) {
            setValWithoutPropChgEvt(view, model, key, null, row);
        }
    }

    /** Replaces the entry's rows by the given rows (field to value), set without events; null leaves them. */
    public static void batchFillEntity(String entryKey, AbstractFormDataModel model, List<Map<String, Object>> rows) {
        if (rows != null) {
            batchFillEntity(entryKey, model, rows, true);
        }
    }

    /** Adds the given rows, after clearing the entry's rows when asked. */
    public static void batchFillEntity(String entryKey, AbstractFormDataModel model, List<Map<String, Object>> rows,
                                       boolean clear) {
        if (clear) {
            model.deleteEntryData(entryKey);
        }
        TableValueSetter setter = new TableValueSetter();
        List<String> fields = new ArrayList<>();
        rows.forEach(row -> row.keySet().stream().filter(field -> !fields.contains(field)).forEach(fields::add));
        fields.forEach(setter::addField);
        rows.forEach(row -> setter.addRow(fields.stream().map(row::get).toArray()));
        model.batchCreateNewEntryRow(entryKey, setter);
    }
}
