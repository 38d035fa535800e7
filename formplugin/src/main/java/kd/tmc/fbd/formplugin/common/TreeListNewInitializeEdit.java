/*
 * Pre-fills a new record from the caller's custom show parameters and keeps the number field free
 * of spaces. On creation it copies the "type" and "currency" parameters into the fields of the
 * same name, skipping either one that is absent or empty. Each later edit of "number" rewrites it
 * without spaces.
 */
package kd.tmc.fbd.formplugin.common;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TreeListNewInitializeEdit extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 从参数中获取组织类型和币种
        BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = baseShowParameter.getCustomParams();
        // Passing null as the default means an absent key and an empty value both fail the
        // isNoEmpty check, so in either case the field keeps its initial value.
        Object type = customParams.getOrDefault("type",null);
        if(EmptyUtil.isNoEmpty(type)){
            this.getModel().setValue("type",type);
        }
        Object currencyId = customParams.getOrDefault("currency",null);
        if(EmptyUtil.isNoEmpty(currencyId)){
            this.getModel().setValue("currency",currencyId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key){
            case "number":
                // Removes every space, so "A 01" is stored as "A01". A cleared number stays empty.
                if (this.getModel().getValue("number") != null) {
                    this.getModel().setValue("number",this.getModel().getValue("number").toString().replaceAll(" ",""));
                }
        }
    }
}
