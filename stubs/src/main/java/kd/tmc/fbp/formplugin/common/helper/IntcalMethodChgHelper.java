// Stand-in of the foundation library's helper of the interest calculation method: the day-count
// bases a method allows (interest on daily balances counts actual days only).
package kd.tmc.fbp.formplugin.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.IntCalMethodEnum;

public class IntcalMethodChgHelper {

    public static List<ComboItem> getBasisComboItem(String intcalMethod, String billStatus) {
        List<ComboItem> items = new ArrayList<>();
        for (BasisEnum basis : BasisEnum.values()) {
            boolean allowed = IntCalMethodEnum.totalcallint.getValue().equals(intcalMethod)
                || IntCalMethodEnum.daycalint.getValue().equals(intcalMethod) && basis != BasisEnum.Thirty_360;
            if (allowed) {
                ComboItem item = new ComboItem();
                item.setValue(basis.getValue());
                item.setCaption(new LocaleString(basis.getName()));
                items.add(item);
            }
        }
        return items;
    }
}
