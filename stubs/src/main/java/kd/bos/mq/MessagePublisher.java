// Stand-in of the platform's message publisher: it puts messages on the in-process queue
// (host.Queue), which hands them to the queue's registered consumer.
package kd.bos.mq;

import host.Queue;

public class MessagePublisher {

    private final String region;
    private final String queue;
    private boolean closed;

    MessagePublisher(String region, String queue) {
        this.region = region;
        this.queue = queue;
    }

    /** Publishes the message when the current transaction commits; it is dropped on rollback. */
    public void publishInDbTranscation(String routeKey, Object message) {
        if (closed) {
            throw new IllegalStateException("publisher of " + queue + " is closed");
        }
        Queue.publishInTransaction(region, queue, message);
    }

    public void close() {
        closed = true;
    }
}
