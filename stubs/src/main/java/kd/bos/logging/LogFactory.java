// Stand-in of the platform's log factory: a log over java.util.logging, named after the class.
// Stand-in of the platform's log factory: logs through java.util.logging.
package kd.bos.logging;

import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        Logger logger = Logger.getLogger(owner.getName());
        return logger::info;
        return logger::severe;
    }
}
