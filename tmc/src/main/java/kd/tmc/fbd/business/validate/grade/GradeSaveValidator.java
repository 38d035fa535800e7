/*
 * Applies the effective-date check at save time, but only to records saved with enable set. For
 * such a record it loads the enabled tbd_grade archive with the latest effective date for the same
 * rating object. It adds an error when that date is later than the record's own date. enable is
 * listed in getSelector because validate reads it.
 */
package kd.tmc.fbd.business.validate.grade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * <p>评级档案保存校验器</p>
 */
public class GradeSaveValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> fields = new ArrayList<>();
        fields.add("ratingtype");
        fields.add("ratingobject");
        fields.add("effectivedate");
        fields.add("enable");
        return fields;
	}
	
	public void validate(ExtendedDataEntity[] data) throws KDBizException {
		for (ExtendedDataEntity dataEntity : data){ 
			DynamicObject gradeInfo = dataEntity.getDataEntity();//评级档案
			// Records saved without enable skip the lookup, so their effective date is not checked
			// here.
			if(gradeInfo.getBoolean("enable")){
				DynamicObject ratingobject = gradeInfo.getDynamicObject("ratingobject");//评级对象
				QFilter filter = new QFilter("ratingobject","=",ratingobject.getPkValue());
		        QFilter enableFilter = new QFilter("enable","=",1);
		        DynamicObject[] usedGrades = BusinessDataServiceHelper.load("tbd_grade", "id,effectivedate,expirydate", 
		        		new QFilter[] {filter,enableFilter}," effectivedate desc ",1);
		        if(usedGrades.length>0){
		        	DynamicObject lastGradeInfo = usedGrades[0];
		        	// The comparison is strict: an equal effective date passes, and only an
		        	// earlier one than the latest enabled archive is rejected.
		        	if(lastGradeInfo.getDate("effectivedate").after(gradeInfo.getDate("effectivedate"))) {
		        		addErrorMessage(dataEntity, ResManager.loadKDString("该生效日期已存在或无效。", "GradeSaveValidator_0", "tmc-fbd-business"));
		        	}
		        }
			}
		}
	}
}
