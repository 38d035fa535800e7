// Stand-in of the platform's log factory: a log over java.util.logging, named after the class.
package kd.bos.logging;

import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        return new Log(Logger.getLogger(owner.getName()));
    }
}
