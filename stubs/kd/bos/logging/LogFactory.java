/* Stand-in for the host platform's log factory: logs through java.util.logging, info at FINE. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> owner) {
        Logger logger = Logger.getLogger(owner.getName());
        return new Log() {
            @Override
            public void info(String format, Object... args) {
                logger.log(Level.FINE, format, args);
            }

            @Override
            public void error(Throwable error) {
                logger.log(Level.SEVERE, error.getMessage(), error);
            }
        };
    }
}
