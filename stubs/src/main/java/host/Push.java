// Part of the host stand-in (no platform counterpart): a push (convert) from one entity to
// another. Each source bill gives a new target bill that takes the source's fields of the same
// name (entries row by row) and the fields the registry maps (convert.<src>.<tgt>.map =
// target:sourcePath or target:'text',...), with sourcebilltype/sourcebillid set. The registered
// convert plug-ins (convert.<src>.<tgt>) get afterFieldMapping then afterConvert. The
// source-target link is kept (entity botp_link) when a target is saved, for the tracker queries.
// A draw (a target bill taking source bills) lists the sources that pass the plug-ins'
// afterBuildDrawFilter filter and fills the target from the picked ones as a push of them does.
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public final class Push {

    public static final String LINK = "botp_link";
    private static final Set<String> NOT_COPIED = Set.of("id", "billno", "billstatus", "status", "seq",
        "sourcebillid", "sourcebilltype");
    private static final Map<DynamicObject, DynamicObject> PENDING = Collections.synchronizedMap(new IdentityHashMap<>());

    private Push() {
    }

    /** Pushes the source bills (records or pks) to new target bills, saved when asked. */
    public static DynamicObject[] push(String srcEntity, Object[] sources, String tgtEntity, OperateOption option,
                                       boolean save) {
        List<AbstractConvertPlugIn> plugins = Registry.create("convert." + srcEntity + "." + tgtEntity,
            AbstractConvertPlugIn.class);
        plugins.forEach(plugin -> plugin.setContext(Metadata.type(tgtEntity), option));
        String mapping = Registry.get("convert." + srcEntity + "." + tgtEntity + ".map");
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        List<DynamicObject> targets = new ArrayList<>();
        Map<String, IDataEntityProperty> read = new LinkedHashMap<>();
        for (Object item : sources) {
            DynamicObject source = Store.load(srcEntity, item instanceof DynamicObject
                ? ((DynamicObject) item).getPkValue() : item, null);
            if (source == null) {
                throw new KDBizException("The source bill " + item + " of " + srcEntity + " does not exist.");
            }
            DynamicObject target = Store.create(tgtEntity);
            copy(source, target, read);
            if (mapping != null) {
                for (String pair : mapping.split(",")) {
                    String[] parts = pair.trim().split(":");
                    target.set(parts[0], parts[1].startsWith("'") ? parts[1].replace("'", "")
                        : "id".equals(parts[1]) ? Store.copy(source) : source.get(parts[1]));
                }
            }
            target.set("billstatus", "A");
            target.set("sourcebilltype", srcEntity);
            target.set("sourcebillid", source.getPkValue());
            ExtendedDataEntity extended = new ExtendedDataEntity(target, targets.size());
            extended.setValue("ConvertSource", new ArrayList<>(List.of(source)));
            set.add(tgtEntity, extended);
            targets.add(target);
            PENDING.put(target, source);
        }
        plugins.forEach(plugin -> plugin.afterFieldMapping(new AfterFieldMappingEventArgs(set, read)));
        plugins.forEach(plugin -> plugin.afterConvert(new AfterConvertEventArgs(set)));
        DynamicObject[] bills = targets.toArray(new DynamicObject[0]);
        if (save) {
            OperationResult result = Operations.execute("save", tgtEntity, bills, option);
            if (!result.isSuccess()) {
                throw new KDBizException(result.getMessage());
            }
        }
        return bills;
    }

    /**
     * The filter of the source bills that the target bill may draw: the registered convert
     * plug-ins' (afterBuildDrawFilter), all of them to pass; null when none sets one.
     */
    public static QFilter drawFilter(String srcEntity, DynamicObject target, OperateOption option) {
        String tgtEntity = target.getDynamicObjectType().getName();
        QFilter filter = null;
        for (AbstractConvertPlugIn plugin : Registry.create("convert." + srcEntity + "." + tgtEntity,
            AbstractConvertPlugIn.class)) {
            plugin.setContext(Metadata.type(tgtEntity), option);
            AfterBuildDrawFilterEventArgs args = new AfterBuildDrawFilterEventArgs(target);
            plugin.afterBuildDrawFilter(args);
            if (args.getPlugFilter() != null) {
                filter = filter == null ? args.getPlugFilter() : filter.and(args.getPlugFilter());
            }
        }
        return filter;
    }

    /** Draws the source bills into the target bill: the fields a push of them gives, the target's pk kept. */
    public static void draw(String srcEntity, Object[] sources, DynamicObject target, OperateOption option) {
        String tgtEntity = target.getDynamicObjectType().getName();
        for (DynamicObject drawn : push(srcEntity, sources, tgtEntity, option, false)) {
            PENDING.put(target, PENDING.remove(drawn));
            Store.names(drawn).stream().filter(name -> !List.of("id", "billno", "billstatus").contains(name))
                .forEach(name -> target.set(name, drawn.get(name)));
        }
    }

    private static void copy(DynamicObject source, DynamicObject target, Map<String, IDataEntityProperty> read) {
        read.put("id", source.getDynamicObjectType().getProperties().get("id"));
        for (String name : Store.names(source)) {
            if (NOT_COPIED.contains(name)) {
                continue;
            }
            read.put(name, source.getDynamicObjectType().getProperties().get(name));
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject newRow = rows.addNew();
                    Store.names(row).stream().filter(field -> !"id".equals(field))
                        .forEach(field -> newRow.set(field, row.get(field)));
                }
            } else {
                target.set(name, value instanceof DynamicObject ? Store.copy((DynamicObject) value) : value);
            }
        }
    }

    /** Called by the store when a bill is saved: keeps the link of a pushed target. */
    static void linkSaved(DynamicObject bill) {
        DynamicObject source = PENDING.remove(bill);
        if (source != null) {
            DynamicObject link = Store.create(LINK);
            link.set("srcentity", source.getDynamicObjectType().getName());
            link.set("srcid", Store.key(source.getPkValue()));
            link.set("tgtentity", bill.getDynamicObjectType().getName());
            link.set("tgtid", Store.key(bill.getPkValue()));
            Store.save(link);
        }
    }
}
