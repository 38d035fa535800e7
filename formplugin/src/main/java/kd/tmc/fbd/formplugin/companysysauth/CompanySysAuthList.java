/*
 * Removes authorization records chosen in a list when its OK button is clicked. It first looks up
 * the views that the selected records point to and updates those views through
 * CompanySysViewHelper with the current user's ID. It then deletes the records, tells the parent
 * whether every selected record was deleted, and closes.
 */
package kd.tmc.fbd.formplugin.companysysauth;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbd.common.helper.CompanySysViewHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

public class CompanySysAuthList extends AbstractTmcListPlugin {

    private static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK);
    }

    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case BTNOK: {
                List<Long> selectedIdList = this.getSelectedIdList();
                this.batchDisAuth(selectedIdList);
            }
        }
    }

    /**
     * 批量取消授权
     * @param selectedIdList
     */
    private void batchDisAuth(List<Long> selectedIdList) {
        // An empty selection returns early, leaving the form open and sending nothing to the
        // parent.
        if (CollectionUtils.isEmpty(selectedIdList)) {
            return;
        }
        // Duplicates are removed so the size compared with the delete count counts each record
        // once. Selecting 3, 3 and 4 expects 2 deletions.
        selectedIdList = selectedIdList.stream().distinct().collect(Collectors.toList());
        QFilter authFilter = new QFilter("id", "in", selectedIdList);
        DynamicObjectCollection selectData = QueryServiceHelper.query("fbd_companysysauth", "companysysview.id", new QFilter[]{authFilter});
        // Several selected records pointing at one view cause only one update of that view.
        List<Long> viewIds = selectData.stream().map(t -> t.getLong("companysysview.id")).distinct().collect(Collectors.toList());
        CompanySysViewHelper.modifyCompanyView(viewIds, RequestContext.get().getCurrUserId());
        int deletedCount = DeleteServiceHelper.delete("fbd_companysysauth", new QFilter[]{authFilter});
        // Sends true only when the delete count equals the number of distinct IDs, so deleting 2
        // of 3 sends false.
        this.getView().returnDataToParent(deletedCount == selectedIdList.size());
        this.getView().close();
    }
}
