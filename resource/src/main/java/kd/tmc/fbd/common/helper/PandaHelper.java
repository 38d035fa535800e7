/*
 * Turns a dotted field path into display names. It matches the first segment against the given
 * properties, then recurses into entry or basedata properties for the rest of the path.
 */
package kd.tmc.fbd.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * 消息方案字段显示
 */
public class PandaHelper {

    /**
     * 字段标识转中文：按字段路径（billno、entry.field、currency.name）从属性中取各级字段的名称，
     * 以“.”连接追加到 out；单据体取其分录字段，基础资料取其引用实体的字段，找不到的一级原样保留。
     */
    public static void dealFieldZw(String fieldPath, List<IDataEntityProperty> props, StringBuilder out) {
        // Splitting with a limit of 2 keeps the remainder whole, so entry.currency.name recurses
        // with currency.name.
        String[] parts = fieldPath.split("\\.", 2);
        for (IDataEntityProperty prop : props) {
            if (prop.getName().equals(parts[0])) {
                out.append(prop.getDisplayName().getLocaleValue());
                if (parts.length > 1) {
                    out.append('.');
                    int length = out.length();
                    dealFieldZw(parts[1], subProps(prop), out);
                    // If the recursion appended nothing, the remainder is written raw; an unknown
                    // nested field such as xyz under entry yields the entry's name followed by
                    // .xyz.
                    if (out.length() == length) {
                        out.append(parts[1]);
                    }
                }
                return;
            }
        }
    }

    private static List<IDataEntityProperty> subProps(IDataEntityProperty prop) {
        if (prop instanceof EntryProp) {
            return ((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperties();
        }
        if (prop instanceof BasedataProp) {
            return EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId()).getProperties();
        }
        // Other property kinds have no children, so the caller falls back to the raw remainder
        // text.
        return new ArrayList<>();
    }
}
