// Stand-in of the platform's close callback: the plug-in told, by action id, when a form it
// opened closes.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {

    private final IFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
