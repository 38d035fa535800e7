// Stand-in of the platform's list plug-in base: a form plug-in with the list's own events.
package kd.bos.list.plugin;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractListPlugin extends AbstractFormPlugin {

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    /** Before a toolbar item of the list runs; cancelling it stops the item. */
    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }
}
