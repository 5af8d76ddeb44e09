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
                if (logger.isLoggable(Level.FINE)) {
                    String text = format;
                    for (Object arg : args) {
                        text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                    }
                    logger.fine(text);
                }
            }

            @Override
            public void error(Throwable error) {
                logger.log(Level.SEVERE, error.getMessage(), error);
            }
        };
    }
}
