/*
 * Runs the bill pool's consume operation on the ids that each queue message carries. When the
 * operation reports failure, it logs the message id and the decoded error text instead of
 * throwing.
 */
package kd.tmc.fbd.mservice.mq;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 资金订阅：队列 fbd.subsribe_queue 的消费者。消息是单据池保存时发布的单据池 id，
 * 对这些单据池执行消费操作。
 */
public class SubscribeBillPoolConsumer implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(SubscribeBillPoolConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend) {
        // The payload is cast straight to Object[], so a message of any other type fails with
        // ClassCastException before the operation runs.
        OperationResult result = TmcOperateServiceHelper.execOperate("consume", "fbd_billpool", (Object[]) message,
            OperateOption.create());
        if (!result.isSuccess()) {
            logger.info("consume " + messageId + " fail:" + TmcOperateServiceHelper.decodeErrorMsg(result));
        }
    }
}
