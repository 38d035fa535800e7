// Part of the host stand-in (no platform counterpart): an open form or list, its plug-ins and
// what it showed. Opening runs the lifecycle (preOpenForm, which may refuse it, initialize,
// registerListener, filterContainerInit for a list, afterCreateNewData or afterLoadData,
// beforeBindData, afterBindData); the public actions are the user's (set a field, add or delete
// a row, click, run an operation, answer a message box, pick in an F7, view the record a
// reference holds, select list rows, click a hyperlink, return from a form). A form shown
// modally or with a close callback opens as the active child; when it closes, the callback's
// plug-in gets closedCallBack with the data it returned. report() gives what the view recorded.
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Keeps two records for report(). State, such as visibility and enablement, persists from one
 * report to the next. Events, such as notifications, shown forms, operations, a confirm, returned
 * data and closing, gather between reports and each report clears them. A closed child still
 * appears in the next report and is dropped after it. The view the user acts on is found through
 * the chain of active children; showForm or a push sets the child, and the child's close() clears
 * it.
 */
public class FormView implements IFormView {

    private static int pages;

    private final String pageId = "page" + (++pages);
    private final FormShowParameter parameter;
    private final FormView parent;
    private final String entity;
    private final boolean list;
    private final List<AbstractFormPlugin> plugins;
    private final FormModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final JSONObject state = new JSONObject(true);
    private JSONObject events = new JSONObject(true);
    private final List<FormView> children = new ArrayList<>();
    private FormView child;
    private ConfirmCallBackListener confirm;
    private ListDataProvider dataProvider;
    private Object returned;
    private boolean closed;
    private Consumer<Object> onClose;
    private String refused;
    private final List<String> clientCallBacks = new ArrayList<>();

    protected FormView(FormShowParameter parameter, FormView parent) {
        this(parameter, parent, null);
    }

    /** A form on the given record (one a push made), else on the stored record of its pk or a new one. */
    private FormView(FormShowParameter parameter, FormView parent, DynamicObject given) {
        this.parameter = parameter;
        this.parent = parent;
        this.list = parameter instanceof ListShowParameter;
        String formId = parameter.getFormId();
        String shown = list && ((ListShowParameter) parameter).getBillFormId() != null
            ? ((ListShowParameter) parameter).getBillFormId() : formId;
        this.entity = Registry.get("entity." + shown) != null ? Registry.get("entity." + shown) : shown;
        this.plugins = Registry.create(list ? "list." + (Registry.get("list." + formId) != null ? formId : entity)
            : "form." + formId, AbstractFormPlugin.class);
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject record = given != null ? given : list || pk == null ? null : Store.load(entity, pk, null);
        this.model = new FormModel(record == null ? Store.create(entity) : record, plugins);
        if (record == null && !list) {
            // A new record has the empty pk 0 and, when it has a creator field, the current user.
            model.getDataEntity().set("id", 0L);
            if (model.property("creator") instanceof BasedataProp) {
                model.beginInit();
                model.setValue("creator", RequestContext.get().getCurrUserId());
                model.endInit();
            }
        }
    }

    /** Opens the form (a list for a ListShowParameter) and runs its lifecycle. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        return open(parameter instanceof ListShowParameter ? new ListView(parameter, parent)
            : new FormView(parameter, parent));
    }

    private static FormView open(FormView view) {
        FormShowParameter parameter = view.parameter;
        EventObject event = new EventObject(view);
        view.plugins.forEach(plugin -> plugin.setView(view));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        view.plugins.forEach(plugin -> plugin.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            view.refused = preOpen.getCancelMessage() == null ? "" : preOpen.getCancelMessage();
            view.closed = true;
            return view;
        }
        view.plugins.forEach(AbstractFormPlugin::initialize);
        view.plugins.forEach(plugin -> plugin.registerListener(event));
        if (view.list) {
            // The common filter columns declared (filter.<entity>), an org column on the login org;
            // undeclared, the main org field's id on the login org.
            String declared = Registry.get("filter." + view.entity);
            for (String column : declared == null ? new String[0] : declared.split(",")) {
                view.filterColumns.add(new FilterColumn(column.trim(), view.orgColumn(column.trim())
                    ? String.valueOf(RequestContext.get().getOrgId()) : null));
            }
            for (IDataEntityProperty property : Metadata.type(view.entity).getProperties()) {
                if (declared == null && property instanceof MainOrgProp) {
                    view.filterColumns.add(new FilterColumn(property.getName() + ".id",
                        String.valueOf(RequestContext.get().getOrgId())));
                }
            }
            FilterContainerInitArgs args = new FilterContainerInitArgs(view.filterColumns);
            view.plugins.stream().filter(AbstractListPlugin.class::isInstance)
                .forEach(plugin -> ((AbstractListPlugin) plugin).filterContainerInit(args));
            SetFilterEvent filter = new SetFilterEvent(((ListShowParameter) parameter).getListFilterParameter()
                .getQFilters());
            view.plugins.stream().filter(AbstractListPlugin.class::isInstance)
                .forEach(plugin -> ((AbstractListPlugin) plugin).setFilter(filter));
            BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(view);
            view.plugins.stream().filter(AbstractListPlugin.class::isInstance)
                .forEach(plugin -> ((AbstractListPlugin) plugin).beforeCreateListDataProvider(providerArgs));
            view.dataProvider = providerArgs.getListDataProvider();
        } else if (EmptyUtil.isEmpty(view.model.getDataEntity().getPkValue())) {
            for (IDataEntityProperty property : view.model.getDataEntityType().getProperties()) {
                if (property instanceof EntryProp) {
                    view.model.batchCreateNewEntryRow(property.getName(), ((EntryProp) property).getDefaultRows());
                }
            }
            view.plugins.forEach(plugin -> plugin.afterCreateNewData(event));
        } else {
            view.plugins.forEach(plugin -> plugin.afterLoadData(event));
        }
        view.plugins.forEach(plugin -> plugin.beforeBindData(event));
        view.plugins.forEach(plugin -> plugin.afterBindData(event));
        view.model.setDataChanged(false);
        return view;
    }

    /** A parent page that holds only a page cache and custom parameters, for a form opened from another. */
    public static FormView parentPage(Map<String, String> cache, Map<String, Object> params) {
        FormShowParameter page = new FormShowParameter();
        page.setFormId("parent");
        page.getCustomParams().putAll(params);
        FormView view = new FormView(page, null);
        cache.forEach(view.getPageCache()::put);
        return view;
    }

    /** The view the user acts on: the open modal child, if any, else this one. */
    public FormView active() {
        return child == null ? this : child.active();
    }

    // ---- the user's actions ----

    /** Types a value into a field (of the given entry row, or -1); plug-ins may refuse it. */
    public void set(String key, Object value, int row) {
        String entry = model.entryOf(key);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        BeforeFieldPostBackEvent event = new BeforeFieldPostBackEvent(getControl(key), value,
            entry == null ? -1 : model.getEntryCurrentRowIndex(entry));
        plugins.forEach(plugin -> plugin.beforeFieldPostBack(event));
        if (!event.isCancel()) {
            model.setValue(key, value, row);
        }
    }

    public void addRow(String entry) {
        model.createNewEntryRow(entry);
    }

    public void deleteRow(String entry, int row) {
        model.deleteEntryRow(entry, row);
    }

    /** Makes the row the entry's current row, as a click on it does; the grid's listeners hear the click. */
    public void focusRow(String entry, int row) {
        model.setEntryCurrentRowIndex(entry, row);
        EntryGrid grid = getControl(entry);
        grid.getRowClickListeners().forEach(listener -> listener.entryRowClick(new RowClickEvent(grid, row)));
    }

    /** Clicks the hyperlink of an entry field in a row of a form. */
    public void hyperLink(String key, int row) {
        EntryGrid grid = getControl(model.entryOf(key));
        HyperLinkClickEvent event = new HyperLinkClickEvent(grid, key, row);
        grid.getHyperLinkListeners().forEach(listener -> listener.hyperLinkClick(event));
    }

    /**
     * Clicks the hyperlink of a field in a list row (of the bill's entry row, when given): the
     * list's listeners hear it and, unless a plug-in cancels it, the bill opens to view.
     */
    public void hyperLink(String key, Object pk, Object entryPk) {
        BillList billList = getControl("billlistap");
        ListSelectedRow row = rows(entity, List.of(pk)).get(0);
        row.setEntryPrimaryKeyValue(entryPk == null ? null : Store.key(entryPk));
        HyperLinkClickArgs args = new HyperLinkClickArgs(key);
        plugins.stream().filter(AbstractListPlugin.class::isInstance)
            .forEach(plugin -> ((AbstractListPlugin) plugin).billListHyperLinkClick(args));
        billList.getHyperLinkListeners().forEach(listener ->
            listener.hyperLinkClick(new BillListHyperLinkClickEvent(billList, key, row)));
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(entity);
            bill.setPkId(row.getPrimaryKeyValue());
            bill.setStatus(OperationStatus.VIEW);
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showForm(bill);
        }
    }

    /**
     * Clicks the control, with what the client sends along with the click (or null): its
     * listeners may refuse it before the click; OK on a list whose plug-ins neither returned nor
     * closed it returns its selected rows, if any.
     */
    public void click(String key, Object posted) {
        Control control = getControl(key);
        control.post(posted);
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
            listener.beforeClick(before);
        }
        if (before.isCancel()) {
            events.put("clickCancelled", key);
        } else {
            for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
                listener.click(new EventObject(control));
            }
        }
        control.post(null);
        if (list && "btnok".equals(key) && !closed && returned == null && !before.isCancel()
            && !((ListView) this).getSelectedRows().isEmpty()) {
            returnAndClose(new ArrayList<>(List.of(((ListView) this).getSelectedRows().getPrimaryKeyValues())));
        }
    }

    /** Opens the record a reference field holds: its listeners may show their own form instead. */
    public void viewDetail(String key, int row) {
        DynamicObject value = (DynamicObject) model.getValue(key, row);
        BasedataEdit edit = getControl(key);
        BeforeF7ViewDetailEvent event = new BeforeF7ViewDetailEvent(edit, value == null ? null : value.getPkValue());
        edit.getBeforeF7ViewDetailListeners().forEach(listener -> listener.beforeF7ViewDetail(event));
        if (!event.isCancel() && value != null) {
            BillShowParameter detail = new BillShowParameter();
            detail.setFormId(reference(key).getBaseEntityId());
            detail.setPkId(value.getPkValue());
            detail.setStatus(OperationStatus.VIEW);
            showForm(detail);
        }
    }

    /**
     * Imports a row into this form: each source field {"importprop": key, key: value} sets the
     * field, a reference (or each of a multi-select's comma-separated values) to the record whose
     * key field holds the value, without change events; then afterImportData. A plug-in's
     * KDBizException fails the row with its message; a row that passes is saved.
     */
    public void importData(Map<String, Object> source) {
        model.beginInit();
        source.forEach((key, value) -> {
            JSONObject field = (JSONObject) value;
            Object given = field.get(field.getString("importprop"));
            BasedataProp reference = reference(key);
            if (reference == null || given == null) {
                model.setValue(key, given);
                return;
            }
            List<Object> pks = new ArrayList<>();
            for (String item : String.valueOf(given).split(",")) {
                Query.find(reference.getBaseEntityId(), new QFilter(field.getString("importprop"), "=", item).toArray())
                    .forEach(found -> pks.add(found.getPkValue()));
            }
            IDataEntityProperty property = model.property(key);
            boolean several = property instanceof EntryProp || property instanceof MulBasedataProp;
            model.setValue(key, several ? pks : pks.isEmpty() ? null : pks.get(0));
        });
        model.endInit();
        try {
            ImportDataEventArgs args = new ImportDataEventArgs(this, source);
            plugins.forEach(plugin -> plugin.afterImportData(args));
        } catch (KDBizException e) {
            note("error", e.getMessage());
            return;
        }
        doOperation("save");
    }

    public void select(List<Object> pks) {
        ((BillList) getControl("billlistap")).setSelectedRows(rows(entity, pks));
    }

    /** Answers the open message box by the name of the button ("Yes", "No", "Cancel"). */
    public void answer(String button) {
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(),
            MessageBoxResult.valueOf(button));
        if (listener.getPlugin() == null) {
            plugins.forEach(plugin -> plugin.confirmCallBack(event));
        } else {
            ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(event);
        }
    }

    /**
     * Opens the F7 of a reference field: its listeners may filter the pick list; then picks
     * the first of the pks that the list shows.
     */
    public void f7(String key, int row, List<Object> pks) {
        String entry = model.entryOf(key);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        BasedataEdit edit = getControl(key);
        ListShowParameter pick = new ListShowParameter();
        pick.setFormId("bos_listf7");
        pick.setBillFormId(reference(key).getBaseEntityId());
        pick.setLookUp(true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, model.property(key), row, pick);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        JSONObject shown = shown(pick);
        events.put("f7", shown);
        if (event.isCancel()) {
            shown.put("cancelled", true);
            return;
        }
        List<Object> listed = listed(pick.getBillFormId(), filters(pick));
        shown.put("rows", listed);
        Object picked = pks.stream().map(Store::key).filter(listed::contains).findFirst().orElse(null);
        shown.put("picked", picked);
        if (picked != null) {
            set(key, picked, row);
        }
    }

    /** Clicks a toolbar item: beforeItemClick, then, unless cancelled, its operation (if any). */
    public void itemClick(String key, String operateKey) {
        BeforeItemClickEvent event = new BeforeItemClickEvent(getControl(key), key);
        plugins.forEach(plugin -> plugin.beforeItemClick(event));
        if (!event.isCancel() && operateKey != null) {
            doOperation(operateKey);
        }
    }

    /** Opens one of the list's bills (new without pk): beforeShowBill, then the form. */
    public void showBill(Object pk) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(entity);
        bill.setPkId(pk);
        bill.setBillStatus(pk == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
        bill.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, bill);
        plugins.stream().filter(AbstractListPlugin.class::isInstance)
            .forEach(plugin -> ((AbstractListPlugin) plugin).beforeShowBill(event));
        showForm(bill);
    }

    /** The client calls back once each callback asked so far; one asked again waits for the next. */
    public void runClientCallBacks() {
        List<String> names = new ArrayList<>(clientCallBacks);
        clientCallBacks.clear();
        for (String name : names) {
            if (!closed) {
                plugins.forEach(plugin -> plugin.clientCallBack(new ClientCallBackEvent(this, name)));
            }
        }
    }

    /** Returns the data (pks, for a list: they become its selected rows) and closes. */
    public void returnAndClose(Object data) {
        Object value = data;
        if (list && data instanceof List) {
            value = rows(entity, (List<Object>) data);
        }
        returnDataToParent(value);
        close();
    }

    /** Runs the operation as the form does: beforeDoOperation, the operation, afterDoOperation. */
    public OperationResult doOperation(String operateKey) {
        return doOperation(operateKey, new HashMap<>(), OperateOption.create());
    }

    /** The operation with its parameters; deleteentry deletes the current row of its entryId. */
    public OperationResult doOperation(String operateKey, Map<String, Object> parameters) {
        return doOperation(operateKey, parameters, OperateOption.create());
    }

    private OperationResult doOperation(String operateKey, Map<String, Object> parameters, OperateOption option) {
        JSONObject report = new JSONObject(true).fluentPut("key", operateKey);
        events.put("operation", report);
        FormOperate operate = new EntityOperate(operateKey);
        operate.getParameter().putAll(parameters);
        ListSelectedRowCollection selected = list ? ((BillList) getControl("billlistap")).getSelectedRows() : null;
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        plugins.forEach(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            report.put("cancelled", true);
            return null;
        }
        String prefix = entity + "." + operateKey + ".";
        if ("draw".equals(Registry.get(prefix + "type"))) {
            draw(Registry.get(prefix + "source"), option);
            return new OperationResult();
        }
        boolean onRecords = Standard.acts(operateKey) || Registry.get(prefix + "type") != null
            || Registry.get(prefix + "validators") != null || Registry.get(prefix + "services") != null;
        Object[] bills = list ? selected.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray()
            : new Object[]{model.getDataEntity()};
        List<DynamicObject> made = new ArrayList<>();
        OperationResult result = onRecords ? Operations.execute(operateKey, entity, bills, option, made)
            : new OperationResult();
        if ("push".equals(Registry.get(prefix + "type"))) {
            made.forEach(this::showPushed);
        }
        Object entryId = parameters.get("entryId");
        boolean deleteEntry = "deleteentry".equals(operateKey) || "deleteentry".equals(Registry.get(prefix + "type"));
        if (deleteEntry && entryId != null && model.getEntryCurrentRowIndex((String) entryId) >= 0) {
            model.deleteEntryRow((String) entryId, model.getEntryCurrentRowIndex((String) entryId));
        }
        if (result.isSuccess() && !list && "save".equals(operateKey)) {
            model.setDataChanged(false);
        }
        report.put("success", result.isSuccess());
        JSONArray errors = new JSONArray();
        result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).forEach(errors::add);
        report.put("errors", errors);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        plugins.forEach(plugin -> plugin.afterDoOperation(after));
        return result;
    }

    /** A bill that a push made opens as its form, new, filled by the push, for the user to finish and save. */
    private void showPushed(DynamicObject bill) {
        BillShowParameter shown = new BillShowParameter();
        shown.setFormId(bill.getDynamicObjectType().getName());
        shown.setBillStatus(BillOperationStatus.ADDNEW);
        shown.setStatus(OperationStatus.ADDNEW);
        shown.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        events.computeIfAbsent("shown", k -> new JSONArray());
        events.getJSONArray("shown").add(shown(shown));
        child = open(new FormView(shown, this, bill));
        children.add(child);
    }

    /** A draw: the sources the bill may draw are listed; those returned fill the bill. */
    private void draw(String source, OperateOption option) {
        ListShowParameter pick = new ListShowParameter();
        pick.setFormId("bos_listf7");
        pick.setBillFormId(source);
        pick.setLookUp(true);
        QFilter filter = Push.drawFilter(source, model.getDataEntity(), option);
        if (filter != null) {
            pick.getListFilterParameter().getQFilters().add(filter);
        }
        pick.getOpenStyle().setShowType(ShowType.Modal);
        showForm(pick);
        child.onClose = picked -> Push.draw(source, ((ListSelectedRowCollection) picked).stream()
            .map(ListSelectedRow::getPrimaryKeyValue).toArray(), model.getDataEntity(), option);
    }

    // ---- what the view recorded ----

    /** Records a state of a control: visible, enabled, mustInput, comboItems. */
    public void record(String kind, String key, Object value) {
        if (!state.containsKey(kind)) {
            state.put(kind, new JSONObject(true));
        }
        state.getJSONObject(kind).put(key, value);
    }

    /** Records an exception that an event ended with. */
    public void fail(RuntimeException e) {
        events.put("exception", e.getMessage() == null ? e.toString() : e.getMessage());
    }

    private void note(String kind, String message) {
        if (!events.containsKey("notifications")) {
            events.put("notifications", new JSONArray());
        }
        events.getJSONArray("notifications").add(new JSONObject(true).fluentPut(kind, message));
    }

    /** What the view shows now and what happened since the last report, with its child forms. */
    public JSONObject report() {
        JSONObject out = new JSONObject(true);
        out.put(list ? "list" : "form", list ? entity : parameter.getFormId());
        if (refused != null) {
            return out.fluentPut("refused", refused);
        }
        if (list) {
            JSONObject filter = new JSONObject(true);
            filterColumns.forEach(column -> filter.put(column.getFieldName(), column.getDefaultValue()));
            out.put("filter", filter);
            List<Object> rows = listed(entity, filters((ListShowParameter) parameter));
            out.put("rows", rows);
            if (dataProvider != null) {
                dataProvider.setQuery(entity, new QFilter[]{new QFilter("id", "in", rows)});
                out.put("data", Json.of(dataProvider.getData(0, rows.size())));
            }
            out.put("selected", ((BillList) getControl("billlistap")).getSelectedRows().stream()
                .map(ListSelectedRow::getPrimaryKeyValue).toArray());
        } else {
            out.put("data", Json.of(model.getDataEntity()));
            out.put("dataChanged", model.getDataChanged());
            if (parameter.getStatus() == OperationStatus.VIEW) {
                out.put("status", parameter.getStatus());
            }
        }
        state.forEach((kind, values) -> out.put(kind, new JSONObject(true).fluentPutAll((JSONObject) values)));
        controls.values().stream().filter(TreeView.class::isInstance)
            .forEach(tree -> out.put(tree.getKey(), ((TreeView) tree).report()));
        if (!clientCallBacks.isEmpty()) {
            out.put("clientCallBacks", new ArrayList<>(clientCallBacks));
        }
        out.putAll(events);
        events = new JSONObject(true);
        JSONArray opened = new JSONArray();
        for (FormView view : children) {
            opened.add(view.report());
        }
        children.removeIf(view -> view.closed);
        if (!opened.isEmpty()) {
            out.put("children", opened);
        }
        return out;
    }

    private List<Object> listed(String listEntity, List<QFilter> filters) {
        List<QFilter> all = new ArrayList<>(filters);
        for (FilterColumn column : list && listEntity.equals(entity) ? filterColumns : new ArrayList<FilterColumn>()) {
            if (column.getDefaultValue() != null && !column.getDefaultValue().isEmpty()) {
                String name = column.getFieldName();
                all.add(new QFilter(orgColumn(name) ? name.split("\\.")[0] + ".id" : name, "=",
                    Store.key(column.getDefaultValue())));
            }
        }
        List<Object> pks = new ArrayList<>();
        Query.find(listEntity, all.toArray(new QFilter[0])).forEach(bill -> pks.add(Store.key(bill.getPkValue())));
        return pks;
    }

    /** Whether a filter column is on an org: its field refers to bos_org. */
    private boolean orgColumn(String column) {
        IDataEntityProperty property = model.property(column.split("\\.")[0]);
        return property instanceof BasedataProp && "bos_org".equals(((BasedataProp) property).getBaseEntityId());
    }

    /** The filters of a list: its list of filters and its own one. */
    private static List<QFilter> filters(ListShowParameter shown) {
        List<QFilter> filters = new ArrayList<>(shown.getListFilterParameter().getQFilters());
        if (shown.getListFilterParameter().getFilter() != null) {
            filters.add(shown.getListFilterParameter().getFilter());
        }
        return filters;
    }

    private static ListSelectedRowCollection rows(String entity, List<Object> pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            DynamicObject bill = Store.load(entity, pk, null);
            rows.add(new ListSelectedRow(Store.key(pk), bill == null ? null : bill.getString("number"),
                bill == null ? null : bill.getString("name")));
        }
        return rows;
    }

    private static JSONObject shown(FormShowParameter shown) {
        JSONObject out = new JSONObject(true).fluentPut("formId", shown.getFormId());
        if (shown instanceof ListShowParameter) {
            ListShowParameter listShown = (ListShowParameter) shown;
            out.put("billFormId", listShown.getBillFormId());
            JSONArray filters = new JSONArray();
            filters(listShown).forEach(filter -> filters.add(filter.toString()));
            out.put("filters", filters);
        }
        if (shown instanceof BillShowParameter) {
            out.put("pkId", ((BillShowParameter) shown).getPkId());
            out.put("status", ((BillShowParameter) shown).getBillStatus());
        }
        if (shown.getStatus() == OperationStatus.VIEW) {
            out.put("status", shown.getStatus());
        }
        out.put("showType", shown.getOpenStyle().getShowType());
        out.put("params", Json.of(shown.getCustomParams()));
        if (shown.getCloseCallBack() != null) {
            out.put("callback", shown.getCloseCallBack().getActionId());
        }
        return out;
    }

    // ---- IFormView ----

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new PageCache(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        // Builds each control the first time it is asked for and caches it by key. The kind comes
        // from a registered class name, else from the field's property; a key with no property
        // still gets a Button. The platform instead builds the controls from the form's metadata.
        return (T) controls.computeIfAbsent(key, k -> {
            IDataEntityProperty property = model.property(k);
            if (list && "billlistap".equals(k)) {
                return new BillList(k, this);
            }
            String kind = Registry.get("control." + parameter.getFormId() + "." + k);
            if (kind == null && list) {
                kind = Registry.get("control." + entity + "." + k);
            }
            if (kind != null) {
                return control(kind, k);
            }
            if (reference(k) != null) {
                return new BasedataEdit(k, this);
            }
            if (property instanceof ItemClassTypeProp) {
                return new ItemClassTypeEdit(k, this);
            }
            if (property instanceof EntryProp) {
                return new EntryGrid(k, this);
            }
            if (property instanceof ComboProp) {
                return new ComboEdit(k, this);
            }
            if (property instanceof EntryProp && ((EntryProp) property).getDynamicCollectionItemPropertyType()
                .getProperties().get("fbasedataid") == null) {
                return new EntryGrid(k, this);
            }
            if (property != null && property.getPropertyType() == String.class) {
                return new TextEdit(k, this);
            }
            return property != null ? new FieldEdit(k, this) : new Button(k, this);
        });
    }

    /** The reference of a basedata field or of a multi-select (an entry of fbasedataid rows). */
    private BasedataProp reference(String key) {
        IDataEntityProperty property = model.property(key);
        if (property instanceof EntryProp) {
            property = ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties().get("fbasedataid");
        }
        return property instanceof BasedataProp ? (BasedataProp) property : null;
    }

    private Control control(String className, String key) {
        try {
            return (Control) Class.forName(className).getConstructor(String.class, FormView.class).newInstance(key, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("control not creatable: " + className, e);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // Unlike the platform, which shows or hides the controls on the page, this only records
        // the flag under visible for report(). A later call for the same key overwrites the
        // earlier value.
        for (String key : keys) {
            record("visible", key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            record("enabled", key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        // A row's enablement is recorded under the key with the row in brackets, so key "qty" and
        // row 2 give "qty[2]". It is kept apart from the field's own entry and changes no control.
        for (String key : keys) {
            record("enabled", key + "[" + row + "]", enable);
        }
    }

    // The printed view always shows the model as it is, so a refresh has nothing to redraw.
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void showTipNotification(String message) {
        note("tip", message);
    }

    @Override
    public void showTipNotification(String message, int millis) {
        // The display time is ignored, unlike the platform, which shows the tip for that long. The
        // tip is recorded just as one without a time.
        note("tip", message);
    }

    @Override
    public void addClientCallBack(String name, int millis) {
        // The delay is ignored, unlike the platform, whose client calls back after the given
        // milliseconds. The name only waits in the queue until runClientCallBacks() is called, and
        // one name added twice is called back twice.
        clientCallBacks.add(name);
    }

    @Override
    public void showErrorNotification(String message) {
        note("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        note("success", message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        // The message type is ignored, and the detail is appended after a newline. A null detail
        // therefore gives the message followed by a line reading "null".
        note("message", message + "\n" + detail);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // No box is shown, unlike the platform. Only the listener is kept until answer(), and a
        // second confirm before that replaces the first.
        confirm = listener;
        events.put("confirm", new JSONObject(true).fluentPut("message", message).fluentPut("options", options)
            .fluentPut("callBackId", listener.getCallBackId()));
    }

    @Override
    public void showForm(FormShowParameter shown) {
        // Unlike the platform, which opens every form it is given, a form here only becomes a live
        // child view when it is modal or has a close callback. Any other form is only recorded
        // under shown. A child refused in preOpenForm is not kept, and its message becomes an
        // error notification.
        if (!events.containsKey("shown")) {
            events.put("shown", new JSONArray());
        }
        events.getJSONArray("shown").add(shown(shown));
        if (shown.getOpenStyle().getShowType() == ShowType.Modal || shown.getCloseCallBack() != null) {
            FormView opened = open(shown, this);
            if (opened.refused != null) {
                showErrorNotification(opened.refused);
                return;
            }
            child = opened;
            children.add(child);
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return doOperation(operateKey);
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return doOperation(operateKey, new HashMap<>(), option);
    }

    @Override
    public void returnDataToParent(Object data) {
        returned = data;
        events.put("returned", Json.of(data));
    }

    @Override
    public void close() {
        closed = true;
        events.put("closed", true);
        if (parent != null && parent.child == this) {
            parent.child = null;
        }
        CloseCallBack callBack = parameter.getCloseCallBack();
        // The draw's onClose runs only when data was returned, and it runs before the close
        // callback. The close callback's plug-in gets null when nothing was returned.
        if (onClose != null && returned != null) {
            onClose.accept(returned);
        }
        if (callBack != null) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(
                new ClosedCallBackEvent(this, callBack.getActionId(), returned));
        }
    }
}
