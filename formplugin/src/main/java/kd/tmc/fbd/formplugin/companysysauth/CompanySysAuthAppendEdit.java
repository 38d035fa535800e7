/*
 * Collects the users and roles entered in two entry grids and hands them back to the opening form
 * when the OK button is clicked. The click handler reads both grids and builds de-duplicated ID
 * lists. It returns them as a two-element array and then closes the dialog.
 */
package kd.tmc.fbd.formplugin.companysysauth;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;

public class CompanySysAuthAppendEdit extends AbstractBasePlugIn {

    private static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case BTNOK: {
                List<DynamicObject> userEntity = this.getModel().getEntryEntity("userentity");
                List<DynamicObject> roleEntity = this.getModel().getEntryEntity("roleentity");
                // Rows with no user are skipped and IDs of zero or less are dropped, so rows
                // holding users 5, 5 and 7 yield [5, 7]. A null grid yields an empty list.
                List<Long> userIds = Optional.ofNullable(userEntity).orElseGet(Collections::emptyList).stream().filter(t -> Objects.nonNull(t.getDynamicObject("user"))).map(t -> t.getDynamicObject("user").getLong("id")).filter(t -> t > 0L).distinct().collect(Collectors.toList());
                List<String> roleIds = Optional.ofNullable(roleEntity).orElseGet(Collections::emptyList).stream().filter(t -> Objects.nonNull(t.getDynamicObject("rolename"))).map(t -> t.getDynamicObject("rolename").getString("id")).distinct().collect(Collectors.toList());
                // The parent gets the user IDs as Longs at index 0 and the role IDs as Strings at
                // index 1.
                Object[] data = new Object[]{userIds, roleIds};
                this.getView().returnDataToParent(data);
                this.getView().close();
            }
        }
    }

}
