/*
 * Replaces the list's new button with a batch-entry page for md_datarate opened in a new main tab.
 * The text after the last '#' in the first selected tree node id is passed as referrateid, and the
 * list refreshes when that page closes.
 */
package kd.tmc.fbd.formplugin.referdata;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 列表新增插件：新增时打开批量新增页面
 */
public class ReferRateList extends AbstractListPlugin {

    public void beforeItemClick(BeforeItemClickEvent evt) {

        String key = evt.getItemKey();

        // Cancelling the click stops the standard new action, so only the batch page opens.
        if ("tblnew".equals(key)) {
            evt.setCancel(true);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("md_datarate_batch");
            showParameter.setCloseCallBack(new CloseCallBack(this, "close_refresh"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            TreeView treeview = this.getControl("treeview");
            List<String> selectedNodeId = treeview.getTreeState().getSelectedNodeId();
            if (EmptyUtil.isNoEmpty(selectedNodeId)) {
                String nodeId = selectedNodeId.get(0);
                // For "term#123" the parameter is "123". A node id with no '#' sends no
                // referrateid, and neither does one that starts with '#'.
                int index = nodeId.lastIndexOf("#");
                if (index > 0) {
                    showParameter.setCustomParam("referrateid", nodeId.substring(index + 1));
                }
            }
            getView().showForm(showParameter);

        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // This matches the tag set on the batch page's close callback.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "close_refresh")) {
            this.getView().updateView();
        }
    }
}
