// Stand-in of the platform's form view, as the plug-ins use it (host.FormView implements it).
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void showTipNotification(String message);

    void showTipNotification(String message, int millis);

    /** Asks the client to call back the form's plug-ins under the name after the delay. */
    void addClientCallBack(String name, int millis);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object data);

    void close();
}
