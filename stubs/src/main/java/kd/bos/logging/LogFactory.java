// Stand-in of the host platform: the logger factory, on java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new JulLog(Logger.getLogger(clazz.getName()));
    }

    private static final class JulLog implements Log {
        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String msg) {
            log(Level.INFO, msg, null);
        }

        @Override
        public void info(String format, Object... args) {
            if (logger.isLoggable(Level.INFO)) {
                log(Level.INFO, fill(format, args), null);
            }
        }

        @Override
        public void error(String msg) {
            log(Level.SEVERE, msg, null);
        }

        @Override
        public void error(Throwable t) {
            log(Level.SEVERE, String.valueOf(t), t);
        }

        @Override
        public boolean isInfoEnabled() {
            return logger.isLoggable(Level.INFO);
        }

        /** Names the logging class as the source, not this wrapper. */
        private void log(Level level, String msg, Throwable t) {
            logger.logp(level, logger.getName(), null, msg, t);
        }

        private static String fill(String format, Object[] args) {
            if (format == null || args == null || args.length == 0) {
                return format;
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int argIndex = 0;
            int at;
            while (argIndex < args.length && (at = format.indexOf("{}", from)) >= 0) {
                sb.append(format, from, at).append(args[argIndex++]);
                from = at + 2;
            }
            return sb.append(format.substring(from)).toString();
        }
    }
}
