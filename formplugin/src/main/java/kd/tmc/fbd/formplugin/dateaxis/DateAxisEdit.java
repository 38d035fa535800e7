/*
 * Validates term text on the date axis form. The period field and the point of the current entrys
 * row are checked with TermUtils.isRightFormat and blanked when rejected. A point equal to one
 * already in the entrys rows is refused at postback, before it reaches the model.
 */
package kd.tmc.fbd.formplugin.dateaxis;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TermUtils;

/**
 * 日期轴面板
 */
public class DateAxisEdit extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //获取属性名称
        String key = e.getProperty().getName();
        switch (key) {
            case "period":
                String period = (String)getModel().getValue("period");
                // A malformed period is cleared without raising a further change event.
                if(EmptyUtil.isNoEmpty(period) && !TermUtils.isRightFormat(getModel(),getView(),period))
                {
                  TmcViewInputHelper.setValWithoutPropChgEvt(getView(),getModel(),"period", "");
                }
                break;
            case "point":
                // The point is read from the current entrys row; an invalid one is reset with a
                // plain setValue, which re-enters this handler with an empty value that the empty
                // check lets through.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entrys");
                String point = (String)getModel().getValue("point", rowIndex);
                if(EmptyUtil.isNoEmpty(point) && !TermUtils.isRightFormat(getModel(),getView(),point))
                {
                    getModel().setValue("point", "", rowIndex);
                }
                break;
            default:
                break;
        }
    }

    /**过滤期限相同的数据*/
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e)
    {
        Control source = (Control)e.getSource();
        String key = source.getKey();

        if("point".equals(key))
        {
            String point = (String)e.getValue();
            // Counts entrys rows whose point equals the posted value; any match cancels the
            // postback, shows the tip and refreshes the current row's cell so it shows the model
            // value again. Example: with points 1M and 3M, posting 3M in another row is cancelled.
            long count = getModel().getEntryEntity("entrys")
                    .stream().filter(row -> point.equals(row.getString("point"))).count();
            if(count > 0L)
            {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("%s已存在。", "DateAxisEdit_0", "tmc-fbd-formplugin", new Object[]{point}));
                this.getView().updateView(key, this.getModel().getEntryCurrentRowIndex("entrys"));
            }
        }
    }
}
