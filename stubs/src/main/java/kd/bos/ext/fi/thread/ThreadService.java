// Stand-in of the platform's thread pools: in one process the task runs at once, in the
// caller's thread and so under the caller's request context.
package kd.bos.ext.fi.thread;

import kd.bos.context.RequestContext;

public class ThreadService {

    private ThreadService() {
    }

    public static void execute(Runnable task, TaskType type, RequestContext context) {
        task.run();
    }
}
