/*
 * Validates saving a date axis in two stages. For a referenced record with an id, it reloads the
 * stored points. If their count or set changed, it reports an error worded by which entities refer
 * to the axis and skips further checks. Otherwise at least one entry row must have a non-empty
 * point.
 */
package kd.tmc.fbd.business.validate.dateaxis;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DateAxisSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Object id = dataEntity.getDataEntity().getPkValue();
            if (EmptyUtil.isNoEmpty(id)){
                List<BaseDataRefenceKey> refs = BaseDataRefrenceHelper.getAllRefs("tbd_dateaxis", id);
                if (!refs.isEmpty()){
                    // Loading only the point field is enough for the comparison.
                    DynamicObject old = BusinessDataServiceHelper.loadSingle("tbd_dateaxis", "point", new QFilter("id", QCP.equals, id).toArray());
                    // 已被引用的日期轴不允许修改轴点
                    if (dataEntity.getDataEntity().getDynamicObjectCollection("entrys").size() != old.getDynamicObjectCollection("entrys").size()
                            || isModifyPoints(dataEntity.getDataEntity(), old)){
                        Set<String> refEntitySet = refs.stream().map(o -> o.getRefEntityKey()).collect(Collectors.toSet());
                        // The combined case must be tested first; otherwise only one entity kind
                        // would be reported. md_forexquote_h gets the same wording as
                        // md_forexquote.
                        if( (refEntitySet.contains("md_forexquote") || refEntitySet.contains("md_forexquote_h")) && refEntitySet.contains("md_yieldline")){
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("该日期轴已被“外汇报价”和“收益率曲线”引用，不允许修改“轴点”数据。", "DateAxisSaveValidator_1", "tmc-fbd-business", new Object[0]));
                        }else if(refEntitySet.contains("md_forexquote") || refEntitySet.contains("md_forexquote_h")){
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("该日期轴已被“外汇报价”引用，不允许修改“轴点”数据。", "DateAxisSaveValidator_2", "tmc-fbd-business", new Object[0]));
                        }else if (refEntitySet.contains("md_yieldline")){
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("该日期轴已被“收益率曲线”引用，不允许修改“轴点”数据。", "DateAxisSaveValidator_3", "tmc-fbd-business", new Object[0]));
                        }else if (!refEntitySet.isEmpty()){
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("该日期轴已被引用，不允许修改“轴点”数据。", "DateAxisSaveValidator_4", "tmc-fbd-business", new Object[0]));
                        }
                        // A referenced axis with changed points gets only this error, not the
                        // empty-entry one.
                        continue;
                    }
                }
            }

            // Rows with an empty point do not count, so an axis whose rows are all blank fails
            // like one with no rows.
            if (0 == dataEntity.getDataEntity().getDynamicObjectCollection("entrys").stream().filter(obj -> EmptyUtil.isNoEmpty(obj.get("point"))).count()){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("“轴点”分录不能为空。", "DateAxisSaveValidator_0", "tmc-fbd-business", new Object[0]));
            }

        }
    }

    /**
     * Returns true when either side has a point the other lacks; order and duplicates are ignored.
     * Old [1M, 3M] against new [3M, 1M] gives false, while new [1M, 6M] gives true.
     */
    private boolean isModifyPoints(DynamicObject obj, DynamicObject oldObj) {
        Set<String> points = obj.getDynamicObjectCollection("entrys").stream().map(row -> row.getString("point")).collect(Collectors.toSet());
        Set<String> oldPoints = oldObj.getDynamicObjectCollection("entrys").stream().map(row -> row.getString("point")).collect(Collectors.toSet());
        for(String point : points){
            if (!oldPoints.contains(point)){
                return true;
            }
        }
        for(String point : oldPoints){
            if (!points.contains(point)){
                return true;
            }
        }
        return false;
    }
}
