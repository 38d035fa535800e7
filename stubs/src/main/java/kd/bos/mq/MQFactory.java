// Stand-in of the platform's message queue factory: publishers onto the in-process queue.
package kd.bos.mq;

public class MQFactory {

    private static final MQFactory FACTORY = new MQFactory();

    public static MQFactory get() {
        return FACTORY;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(region, queue);
    }
}
