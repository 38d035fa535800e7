// Part of the host stand-in (no platform counterpart): the message queue, in one process. A
// message published within an operation waits until the outermost operation commits and is
// dropped when its own operation rolls back; then it is handed to the consumer registered for
// its queue (mq.<region>.<queue> in plugins.properties), in order.
package host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.mq.MessageConsumer;

public final class Queue {

    private static final List<Object[]> PENDING = new ArrayList<>();
    private static final Deque<Integer> MARKS = new ArrayDeque<>();

    private Queue() {
    }

    public static void publishInTransaction(String region, String queue, Object message) {
        PENDING.add(new Object[]{region + "." + queue, message});
        if (MARKS.isEmpty()) {
            deliver();
        }
    }

    static void begin() {
        MARKS.push(PENDING.size());
    }

    static void commit() {
        MARKS.pop();
        if (MARKS.isEmpty()) {
            deliver();
        }
    }

    static void rollback() {
        PENDING.subList(MARKS.pop(), PENDING.size()).clear();
    }

    private static void deliver() {
        while (!PENDING.isEmpty()) {
            Object[] message = PENDING.remove(0);
            String consumer = Registry.get("mq." + message[0]);
            if (consumer == null) {
                throw new IllegalStateException("no consumer of the queue " + message[0]);
            }
            ((MessageConsumer) Registry.newInstance(consumer)).onMessage(message[1], String.valueOf(Store.newId()), false);
        }
    }
}
