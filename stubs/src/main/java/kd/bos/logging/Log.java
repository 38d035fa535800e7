// Stand-in of the platform's log: writes through java.util.logging (stderr).
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes through java.util.logging; each {} becomes {0}, so every placeholder shows the first
 * argument.
 */
public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String message) {
        logger.info(message);
    }

    public void info(String message, Object... args) {
        logger.log(Level.INFO, message.replace("{}", "{0}"), args);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(Throwable error) {
        logger.log(Level.SEVERE, error.getMessage(), error);
    }

    public void error(String message, Throwable error) {
        logger.log(Level.SEVERE, message, error);
    }
}
