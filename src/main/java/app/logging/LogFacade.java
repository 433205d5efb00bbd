/*
 * Fans each logging call out to every Logger in the shared loggers array, so a caller logs once
 * and every registered backend receives the call. The array is replaced as a whole rather than
 * edited. A for-each loop reads the volatile field once, so a swap during a call does not change
 * that loop. tag stores the tag in each logger's per-thread slot, then returns broadcastLogger so
 * the tag and the log call can be chained.
 */
package app.logging;

public final class LogFacade {
  public static final Logger[] emptyLoggers = new Logger[0];
  public static volatile Logger[] loggers = emptyLoggers;

  public static Logger tag(final String tag) {
    for (final Logger logger : loggers) {
      logger.currentTag.set(tag);
    }
    return broadcastLogger;
  }

  public static final Logger broadcastLogger = new Logger() {
    @Override
    public void info(String message, Object... args) {
      for (final Logger logger : loggers) {
        logger.info(message, args);
      }
    }

    @Override
    public void info(Throwable t, String message, Object... args) {
      for (final Logger logger : loggers) {
        logger.info(t, message, args);
      }
    }

    @Override
    public void debug(String message, Object... args) {
      for (final Logger logger : loggers) {
        logger.debug(message, args);
      }
    }

    @Override
    public void debug(Throwable t, String message, Object... args) {
      for (final Logger logger : loggers) {
        logger.debug(t, message, args);
      }
    }
  };

  public abstract static class Logger {

    public final ThreadLocal<String> currentTag = new ThreadLocal<String>();

    public abstract void info(String message, Object... args);

    public abstract void info(Throwable t, String message, Object... args);

    public abstract void debug(String message, Object... args);

    public abstract void debug(Throwable t, String message, Object... args);

  }

}
