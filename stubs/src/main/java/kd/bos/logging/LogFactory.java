// Stand-in of the platform's log factory: a log over java.util.logging, named after the class.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        Logger logger = Logger.getLogger(owner.getName());
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void error(Throwable error) {
                logger.log(Level.SEVERE, error.getMessage(), error);
            }
        };
    }
}
