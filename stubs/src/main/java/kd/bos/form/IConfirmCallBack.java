// Stand-in of the platform's receiver of a message box answer.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {

    void confirmCallBack(MessageBoxClosedEvent evt);
}
