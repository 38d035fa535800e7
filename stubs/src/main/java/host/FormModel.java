// Part of the host stand-in (no platform counterpart): the data model of an open form. It holds
// the form's record; setting a field converts the value to the field's kind (a reference takes
// the stored record of the id given; a list of ids given to a multi-select reference, or to an
// entry, makes rows that hold the records in fbasedataid), marks the data changed and raises
// propertyChanged to the form's plug-ins, except between beginInit and endInit. Adding a row
// raises afterAddRow, deleting one beforeDeleteRow and afterDeleteRow. A sub-entry's rows are
// those of its parent entry's current row; load(pk) shows another stored record.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.login.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;

public class FormModel extends AbstractFormDataModel implements IBillModel {

    private DynamicObject dataEntity;
    private final List<AbstractFormPlugin> plugins;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int init;
    private boolean dataChanged;

    public FormModel(DynamicObject dataEntity, List<AbstractFormPlugin> plugins) {
        this.dataEntity = dataEntity;
        this.plugins = plugins;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return Metadata.type(dataEntity.getDataEntityType().getName());
    }

    /**
     * The entry that holds the field (a sub-entry's for its fields), or null for a header field
     * (such as id).
     */
    public String entryOf(String key) {
        if (dataEntity.getDynamicObjectType().getProperties().get(key) != null) {
            return null;
        }
        return entryOf(dataEntity.getDynamicObjectType(), key);
    }

    private static String entryOf(DynamicObjectType type, String key) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                String inner = entryOf(rowType, key);
                if (inner != null || rowType.getProperties().get(key) != null) {
                    return inner != null ? inner : property.getName();
                }
            }
        }
        return null;
    }

    /** The field's declaration, in the header or in its entry's rows; null when undeclared. */
    public IDataEntityProperty property(String key) {
        String entry = entryOf(key);
        DynamicObjectType owner = entry == null ? dataEntity.getDynamicObjectType()
            : ((EntryProp) property(entry)).getDynamicCollectionItemPropertyType();
        return owner.getProperties().get(key);
    }

    private DynamicObject holder(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject holder = holder(key, row);
        if (holder != null && property(key) instanceof MulBasedataProp && holder.get(key) == null) {
            holder.set(key, convert(property(key), new ArrayList<>()));
        }
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        if (holder == null) {
            return;
        }
        String entry = entryOf(key);
        int index = entry == null ? -1 : getEntryEntity(entry).indexOf(holder);
        IDataEntityProperty property = property(key) != null ? property(key) : new DynamicProperty(key, Object.class);
        Object old = holder.get(key);
        Object converted = convert(property, value);
        if (Objects.equals(old, converted) || sameReference(old, converted)) {
            return;
        }
        holder.set(key, converted);
        if (init > 0) {
            return;
        }
        dataChanged = true;
        PropertyChangedArgs args = new PropertyChangedArgs(property,
            new ChangeData[]{new ChangeData(index, holder, old, converted)});
        for (AbstractFormPlugin plugin : plugins) {
            plugin.propertyChanged(args);
        }
    }

    private static boolean sameReference(Object old, Object value) {
        return old instanceof DynamicObject && value instanceof DynamicObject
            && Objects.equals(Store.key(old), Store.key(value));
    }

    private Object convert(IDataEntityProperty property, Object value) {
        if (property instanceof EntryProp && !(value instanceof Collection)) {
            // A multi-select set to nothing or to one pk.
            value = value == null ? Collections.emptyList() : Collections.singletonList(value);
        }
        if (value instanceof Collection) {
            DynamicObjectType rowType = property instanceof EntryProp
                ? ((EntryProp) property).getDynamicCollectionItemPropertyType() : new DynamicObjectType(property.getName());
            IDataEntityProperty reference = property instanceof MulBasedataProp
                ? new BasedataProp("fbasedataid", ((BasedataProp) property).getBaseEntityId())
                : rowType.getProperties().get("fbasedataid");
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType, dataEntity);
            for (Object item : (Collection<?>) value) {
                if (item instanceof DynamicObject) {
                    rows.add((DynamicObject) item);
                } else {
                    rows.addNew().set("fbasedataid", convert(reference, item));
                }
            }
            return rows;
        }
        if (property instanceof BasedataProp) {
            if (value instanceof DynamicObject || EmptyUtil.isEmpty(value)) {
                return value instanceof DynamicObject ? value : null;
            }
            String entity = ((BasedataProp) property).getBaseEntityId();
            DynamicObject stored = Store.load(entity, value, null);
            if (stored == null) {
                stored = Store.create(entity);
                stored.set("id", Store.key(value));
            }
            return stored;
        }
        Class<?> kind = property instanceof DynamicProperty ? ((DynamicProperty) property).getPropertyType() : null;
        if (value == null || kind == null || kind == Object.class) {
            return value instanceof Integer ? Long.valueOf((Integer) value) : value;
        }
        if (kind == BigDecimal.class) {
            return value.toString().isEmpty() ? null : new BigDecimal(value.toString());
        }
        if (kind == Long.class) {
            return Store.key(value);
        }
        if (kind == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
        }
        if (kind == Boolean.class) {
            return value instanceof Boolean ? value : Boolean.valueOf("1".equals(value.toString())
                || "true".equalsIgnoreCase(value.toString()));
        }
        if (kind == Date.class && !(value instanceof Date)) {
            return DateUtils.parseDate(value);
        }
        return kind == String.class ? value.toString() : value;
    }

    /** Shows the stored record of the pk in place of the one shown. */
    @Override
    public void load(Object pk) {
        dataEntity = Store.load(getDataEntityType().getName(), pk, null);
        currentRows.clear();
    }

    /** The entry's rows; a sub-entry's are those of its parent entry's current row. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = entryOf(entryKey);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObject row = holder(entryKey, -1);
        return row == null ? new DynamicObjectCollection(
            ((EntryProp) property(entryKey)).getDynamicCollectionItemPropertyType(), null)
            : row.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryEntity(entryKey).isEmpty() ? -1 : 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        dataChanged = true;
        currentRows.put(entryKey, rows.size() - 1);
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryKey),
            new RowDataEntity[]{new RowDataEntity(rows.size() - 1)});
        plugins.forEach(plugin -> plugin.afterAddRow(args));
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp(entryKey), new int[]{row});
        plugins.forEach(plugin -> plugin.beforeDeleteRow(before));
        rows.remove(row);
        dataChanged = true;
        currentRows.put(entryKey, Math.min(row, rows.size() - 1));
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entryProp(entryKey));
        plugins.forEach(plugin -> plugin.afterDeleteRow(after));
    }

    private EntryProp entryProp(String entryKey) {
        // an open type takes the entry on its first use
        getEntryEntity(entryKey);
        return (EntryProp) dataEntity.getDynamicObjectType().getProperties().get(entryKey);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        dataChanged |= !rows.isEmpty();
        rows.clear();
        currentRows.put(entryKey, -1);
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        beginInit();
        for (Object[] rowValues : values.getRows()) {
            rows.addNew();
            for (int i = 0; i < rowValues.length; i++) {
                if ("id".equals(values.getFields().get(i))) {
                    rows.get(rows.size() - 1).set("id", rowValues[i]);
                } else {
                    setValue(values.getFields().get(i), rowValues[i], rows.size() - 1);
                }
            }
        }
        endInit();
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }
}
