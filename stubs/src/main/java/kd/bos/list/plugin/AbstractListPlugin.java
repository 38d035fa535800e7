// Stand-in of the platform's list plug-in base: a form plug-in with the list's own events.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;

/**
 * Each list event has an empty body, so a plug-in overrides only the events it handles.
 */
public class AbstractListPlugin extends AbstractFormPlugin {

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }
}
