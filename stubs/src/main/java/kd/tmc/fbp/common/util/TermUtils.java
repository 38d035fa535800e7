// Stand-in of the foundation library's term check: a term is a count and a unit (D, W, M or Y),
// such as 7D or 3M; a term in another form gets a tip.
package kd.tmc.fbp.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class TermUtils {

    public static boolean isRightFormat(IDataModel model, IFormView view, String term) {
        boolean right = term != null && term.matches("[1-9]\\d*[DdWwMmYy]");
        if (!right) {
            view.showTipNotification(ResManager.loadKDString("期限格式不正确：%s，应为数字加 D、W、M 或 Y。",
                "TermUtils_0", "tmc-fbp-common", term));
        }
        return right;
    }
}
