/*
 * Blocks deletion of a rating scale while any tbd_grade archive refers to one of its rating rows.
 * The ids of the scale's entrys rows are collected and tested with an in filter on tbd_grade's
 * ratingscaleid field.
 */
package kd.tmc.fbd.business.validate.grade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * <p>评级方案删除校验器</p>
 */
public class RatingScaleDeleteValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> fields = new ArrayList<String>();
        // entrys is loaded so validate can read the row ids.
        fields.add("entrys");
        return fields;
	}
	
	public void validate(ExtendedDataEntity[] data) throws KDBizException {
		// The message is built once, before the loop, and reused for every record that fails.
		String msg = String.format(ResManager.loadKDString("存在引用不能被删除。“评级档案”的字段“评级”引用了此资料数据。", "RatingScaleDeleteValidator_0", 
				"tmc-fbd-business"));
		for (ExtendedDataEntity dataEntity : data ) {
			DynamicObject ratingScale = dataEntity.getDataEntity();//评级方案
			DynamicObjectCollection entrys = ratingScale.getDynamicObjectCollection("entrys");//评级方案中评级
			List<String> ids = new ArrayList<>(entrys.size());
	        for (int i = 0; i < entrys.size(); i++) {
	            DynamicObject entry = entrys.get(i);
	            String id = entry.getString("id");
	            //获取评级分录id
	            ids.add(id);
	        }
	        // A scale with no entry rows skips the query, so this validator adds no error for it.
	        if(ids.size()>0) {
	        	QFilter filter = new QFilter("ratingscaleid","in",ids);
	        	// exists only tells whether any match was found, so one referencing archive is
	        	// enough to block deletion.
	        	if(TmcDataServiceHelper.exists("tbd_grade", new QFilter[] {filter})) {
	        		addErrorMessage( dataEntity, msg );
	        	}
	        }
		}
	}
}
