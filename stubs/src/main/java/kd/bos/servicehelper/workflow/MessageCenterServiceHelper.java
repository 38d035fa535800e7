// Stand-in of the platform's message centre: a sent message is recorded as a msg_message record
// of the store (the runner prints it among the changed records); its id is the message id.
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private MessageCenterServiceHelper() {
    }

    public static long sendMessage(MessageInfo message) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("msg_message");
        message.getValues().forEach(record::set);
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record.getLong("id");
    }
}
