// Stand-in of the foundation library's business helper: forms and the apps they belong to.
package kd.tmc.fbp.common.helper;

import java.util.Map;

public class TmcBusinessBaseHelper {

    /** Forms that belong to another app than their number's prefix names. */
    private static final Map<String, String> APP_OF_FORM = Map.of("cfm_loanbill_bond", "bdim");

    /** The bill form of an entity: a bill entity's form has its number. */
    public static String getBillFormId(String entity) {
        return entity;
    }

    /** The app (lc, cfm, cdm, bdim...) a form belongs to. */
    public static String getAppSource(String formId) {
        return APP_OF_FORM.getOrDefault(formId, formId.substring(0, formId.indexOf('_')));
    }
}
