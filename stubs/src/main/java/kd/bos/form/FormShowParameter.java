// Stand-in of the platform's show parameter of a form: its id, custom parameters, open style
// and close callback.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {

    private String formId;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private OperationStatus status = OperationStatus.ADDNEW;
    private String appId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /** The app the form belongs to: the prefix of its number (fbd_... is fbd). */
    public String getAppId() {
        return appId != null || formId == null || formId.indexOf('_') < 0 ? appId
            : formId.substring(0, formId.indexOf('_'));
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The parameter itself, as a pick list's event hands it on. */
    public FormShowParameter getShowParameter() {
        return this;
    }
}
