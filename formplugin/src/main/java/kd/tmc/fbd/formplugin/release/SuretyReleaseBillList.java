/*
 * Handles list-page actions for surety release bills. After the associatgen operation it reads
 * each selected bill's release source and splits the ids into two groups. It runs a separate
 * push-and-save operation on each group and shows a success notice for each group that succeeds.
 * When the filter panel is built, it also clears the default value of the org.name common filter.
 * dealAssociateGen drives the push work and hands each id list to pushBill.
 */
package kd.tmc.fbd.formplugin.release;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ReleaseSourceEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * description: 保证金退付申请/清算申请单 列表插件<br>
 */
public class SuretyReleaseBillList extends AbstractTmcListPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only associatgen is handled here; every other operation key passes through after the
        // parent's handling.
        switch (operateKey) {
            case "associatgen" :
                dealAssociateGen();
                break;
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumns) {
            String fieldName = filterColumn.getFieldName();
            // Matching is on the exact field name, so only the org.name column loses its default
            // value and other common filter columns keep theirs.
            if (StringUtils.equals("org.name", fieldName)) {
                filterColumn.setDefaultValue(null);
            }
        }
    }

    /**
     * 处理下推生成动作
     */
    private void dealAssociateGen() {
        // Reads only id and releasesource for the selected rows; with nothing selected both lists
        // stay empty and pushBill does nothing.
        DynamicObjectCollection releases = QueryServiceHelper.query(getDataEntityName(), String.join(",", "id", "releasesource"),
                new QFilter[]{new QFilter("id", QCP.in, getSelectedIdList())});
        List<Long> payBillList = new ArrayList<>(releases.size());
        List<Long> recBillList = new ArrayList<>(releases.size());
        for (DynamicObject release : releases) {
            String releaseSource = release.getString("releasesource");
            // Repay-all bills go to the pay push and surety bills to the receive push; a source
            // matching neither is left out of both pushes.
            if (ReleaseSourceEnum.isRepayAll(releaseSource)) {
                payBillList.add(release.getLong("id"));
            } else if (ReleaseSourceEnum.isSurety(releaseSource)) {
                recBillList.add(release.getLong("id"));
            }
        }
        // Each group is pushed by its own operation call, so the pay group's outcome does not
        // decide whether the receive group is pushed.
        pushBill(payBillList, "pushandsave2pay");
        pushBill(recBillList, "pushandsave2rec");
    }

    /**
     * 单据 下推 保存
     *
     * @param billList   单据列表
     * @param operateKey 操作动作
     */
    private void pushBill(List<Long> billList, String operateKey) {
        // An empty group is skipped, so no operation runs when no selected bill has that release
        // source.
        if (EmptyUtil.isNoEmpty(billList)) {
            OperationResult pushBillRs = TmcOperateServiceHelper.execOperate(operateKey, getDataEntityName(),
                    billList.toArray(new Long[billList.size()]), OperateOption.create());
            // Only success shows a notice and a failed result is not reported here; when both
            // groups succeed, two notices appear.
            if (pushBillRs.isSuccess()) {
                getView().showSuccessNotification(ResManager.loadKDString("下推成功。", "SuretyReleaseBillList_1", "tmc-fbd-formplugin"));
            }
        }
    }
}
