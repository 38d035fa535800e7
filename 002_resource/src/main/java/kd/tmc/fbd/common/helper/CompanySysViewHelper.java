package kd.tmc.fbd.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 资金组织视图帮助类
 */
public class CompanySysViewHelper {

    /**
     * Whether the view is the default fund-org view, the fbd_companysysviewsch record flagged
     * isdefault. It may not be deleted or disabled. A new view (id empty or 0) is never the default.
     */
    public static boolean idDefaultViewId(Long id) {
        return id != null && id != 0L && QueryServiceHelper.exists("fbd_companysysviewsch",
            new QFilter("id", "=", id).and("isdefault", "=", "1").toArray());
    }
}
