// Stand-in of the foundation library's helper of the interest calculation method: the day-count
// bases a known method allows (every basis), none for an unknown one.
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
        for (BasisEnum basis : IntCalMethodEnum.isExist(intcalMethod) ? BasisEnum.values() : new BasisEnum[0]) {
            ComboItem item = new ComboItem();
            item.setValue(basis.getValue());
            item.setCaption(new LocaleString(basis.getName()));
            items.add(item);
        }
        return items;
    }
}
