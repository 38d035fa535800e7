// Stand-in of the platform's message consumer: the queue hands it each message of its queue.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend);
}
