/*
 * Lists scheme records and rewrites three field-path columns on each fetched page before display.
 * The plugin swaps in a ListDataProvider subclass whose getData first loads the page normally.
 * Then, for each row that has a business bill, it looks up that bill's entity metadata and passes
 * each configured path, with its matching top-level properties, to PandaHelper.dealFieldZw. The
 * text built by that call replaces the path value in the returned rows.
 */
package kd.tmc.fbd.formplugin.pandamenu;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.mvc.list.ListDataProvider;
import kd.tmc.fbd.common.helper.PandaHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcDataBaseList;

public class PandaList extends AbstractTmcDataBaseList {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider(){
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Rows come from the standard provider first, and the changes below go only into
                // this returned collection; nothing here saves them.
                DynamicObjectCollection dataCollection = super.getData(start, limit);

                // If no row's type has a property whose name starts with schemeentry, the entry
                // columns are not in this list, so the page is returned as it is.
                Optional<DynamicObject> schemeentry = dataCollection.stream().filter(e-> e.getDynamicObjectType().getProperties().stream().anyMatch(t->t.getName().startsWith("schemeentry"))).findFirst();

                if(!schemeentry.isPresent()) return dataCollection;

                dataCollection.forEach(dynamicObject-> {
                    DynamicObject bizBill = dynamicObject.getDynamicObject("schemeentry.bizbill");
                    // A row without a business bill has no entity to check the paths against, so
                    // it keeps its raw values.
                    if(bizBill==null) return;

                    String entityNumber = (String)bizBill.get("number");
                    String billMatchField = dynamicObject.getString("schemeentry.billmatchfield");
                    String billMatchIdField = dynamicObject.getString("schemeentry.billmatchidfield");
                    String billNotifyField = dynamicObject.getString("schemeentry.billnotifyfield");
                    StringBuilder billMatchFieldStr=new StringBuilder();StringBuilder billMatchIdFieldStr=new StringBuilder();StringBuilder billNotifyFieldStr=new StringBuilder();

                    // The bill's number is the entity key for the metadata lookup, so the paths
                    // are checked against that bill type's properties.
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
                    DataEntityPropertyCollection properties = entityType.getProperties();

                    //存在多级单据体字段,去掉.取出第一级字段名
                    String billMatchFieldConvert = billMatchField.contains(".")?billMatchField.split("\\.")[0]:billMatchField;
                    String billMatchIdFieldConvert = billMatchIdField.contains(".")?billMatchIdField.split("\\.")[0]:billMatchIdField;
                    String billNotifyFieldConvert = billNotifyField.contains(".")?billNotifyField.split("\\.")[0]:billNotifyField;

                    // A path of entryentity.amount is reduced to entryentity, so a match needs a
                    // top-level property with exactly that name; a path without a dot is compared
                    // whole.
                    List<IDataEntityProperty> existBillMatchFieldProp = properties.stream().filter(t -> t.getName().equals(billMatchFieldConvert)).collect(Collectors.toList());
                    List<IDataEntityProperty> existBillMatchIdFieldProp = properties.stream().filter(t -> t.getName().equals(billMatchIdFieldConvert)).collect(Collectors.toList());
                    List<IDataEntityProperty> existBillNotifyFieldProp = properties.stream().filter(t -> t.getName().equals(billNotifyFieldConvert)).collect(Collectors.toList());

                    // With no matching property the column keeps its original path; otherwise it
                    // gets whatever dealFieldZw appended to the empty builder, even if that is
                    // nothing.
                    if(existBillMatchFieldProp.size()>0) {
                        PandaHelper.dealFieldZw(billMatchField,existBillMatchFieldProp, billMatchFieldStr);
                        dynamicObject.set("schemeentry.billmatchfield",billMatchFieldStr.toString());
                    }
                    if(existBillMatchIdFieldProp.size()>0) {
                        PandaHelper.dealFieldZw(billMatchIdField,existBillMatchIdFieldProp, billMatchIdFieldStr);
                        dynamicObject.set("schemeentry.billmatchidfield",billMatchIdFieldStr.toString());
                    }
                    if(existBillNotifyFieldProp.size()>0) {
                        PandaHelper.dealFieldZw(billNotifyField,existBillNotifyFieldProp, billNotifyFieldStr);
                        dynamicObject.set("schemeentry.billnotifyfield",billNotifyFieldStr.toString());
                    }
                });
                return dataCollection;
            }
        });


    }
}
