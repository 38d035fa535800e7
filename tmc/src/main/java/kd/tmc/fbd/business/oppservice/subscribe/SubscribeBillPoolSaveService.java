/*
 * Marks each bill as submitted, then publishes all their ids as one message on the
 * fbd.subsribe_queue queue through a publisher bound to the TMC database route. The publish uses
 * the database-transaction variant, so the message is tied to that route's transaction.
 */
package kd.tmc.fbd.business.oppservice.subscribe;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class SubscribeBillPoolSaveService extends AbstractTmcBizOppService {

	private static final Log logger = LogFactory.getLog(SubscribeBillPoolSaveService.class);
	public void process(DynamicObject[] dataEntities) throws KDException  {
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("billstatus",BillStatusEnum.SUBMIT.getValue());
        }
        // The ids go out as a single array, one message for the whole batch.
        Object[] billIds = Arrays.stream(dataEntities).map(o -> o.getLong("id")).toArray();
        logger.info("mq send ids:"+Arrays.stream(billIds).map(String::valueOf).collect(Collectors.joining("、")));
        MessagePublisher pub = MQFactory.get().createSimplePublisher("tmc","fbd.subsribe_queue");
        // The finally block closes the publisher even when publishing throws.
        try {
            pub.publishInDbTranscation(DBRouteConst.TMC.getRouteKey(), billIds);
        }finally {
            if (pub != null){
                pub.close();
            }
        }
    }
}
