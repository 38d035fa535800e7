/*
 * Collects the trigger operations of every other subscription template on the same data source.
 * Each comma-separated list is split and blanks are dropped; the returned set is a de-duplicated
 * HashSet the caller may add to.
 */
package kd.tmc.fbd.common.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 资金订阅
 */
public class SubscribeHelper {

    /**
     * 数据源上除本模板外其他订阅模板的触发操作（subscribeop 以逗号分隔），
     * 返回的集合可以再加入本模板的操作。
     */
    public static Set<String> getSubscribeOps(String dataSourceId, long recordId) {
        // Excluding recordId leaves out the template being edited; an id that matches no template
        // excludes nothing.
        QFilter filter = new QFilter("datasource", "=", dataSourceId).and("id", "!=", recordId);
        Set<String> ops = new HashSet<>();
        for (DynamicObject template : QueryServiceHelper.query("fbd_subscribetpl", "subscribeop", filter.toArray())) {
            String subscribeOps = template.getString("subscribeop");
            if (EmptyUtil.isNoEmpty(subscribeOps)) {
                Arrays.stream(subscribeOps.split(",")).filter(EmptyUtil::isNoEmpty).forEach(ops::add);
            }
        }
        return ops;
    }
}
