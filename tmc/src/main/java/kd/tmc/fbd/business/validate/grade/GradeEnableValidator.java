/*
 * Before a rating archive is enabled, looks up the enabled tbd_grade record with the latest
 * effective date for the same rating object. It rejects the record when that date is later than
 * the record's own effective date. getSelector names the fields loaded onto the records that
 * validate reads.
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
 * <p>评级档案启用校验器</p>
 */
public class GradeEnableValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> fields = new ArrayList<String>();
        fields.add("ratingtype");
        fields.add("ratingobject");
        fields.add("effectivedate");
        return fields;
	}
	
	public void validate(ExtendedDataEntity[] data) throws KDBizException {
		for (ExtendedDataEntity dataEntity : data) {
			DynamicObject gradeInfo = dataEntity.getDataEntity();//评级档案
			DynamicObject ratingobject = gradeInfo.getDynamicObject("ratingobject");//评级对象
			QFilter filter = new QFilter("ratingobject","=",ratingobject.getPkValue());
			QFilter enableFilter = new QFilter("enable","=", 1);
			// Descending effective date with a limit of 1 returns just the latest enabled archive
			// for this rating object, or an empty array when none is enabled.
			DynamicObject[] usedGrades = BusinessDataServiceHelper.load("tbd_grade", "id,effectivedate,expirydate", 
					new QFilter[] {filter,enableFilter}," effectivedate desc ",1);
			if(usedGrades.length>0) {
				DynamicObject lastGradeInfo = usedGrades[0];
				// after is strict, so a record whose effective date is equal to or later than the
				// latest enabled one passes.
				if(lastGradeInfo.getDate("effectivedate").after(gradeInfo.getDate("effectivedate"))) {
					addErrorMessage(dataEntity, ResManager.loadKDString("该生效日期已存在或无效。", "GradeEnableValidator_0", "tmc-fbd-business"));
				}
			}
		}
	}
}
