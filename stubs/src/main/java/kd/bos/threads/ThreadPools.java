// Stand-in of the platform's thread pools: in one process the task runs at once, in the
// caller's thread.
package kd.bos.threads;

public class ThreadPools {

    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable task) {
        task.run();
    }
}
