package oracle.wsm.common.logging;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs calls made to the policy repository and how long each took, at FINE. A caller calls
 * start() just before the call and one of the finish forms right after it (in a finally block).
 * One instance times one call at a time.
 */
public class CallLogger {

  private static final int MAX_ARGUMENT_TEXT = 200;

  private final Logger logger;
  private long startNanos;

  /**
   * Returns the logger for the calls of a class: "&lt;class name&gt;.calls", so call logging can
   * be switched on apart from the class's other logging.
   *
   * @param className the calling class's name
   * @return the logger
   */
  public static Logger getLogger(String className) {
    return Logger.getLogger(className + ".calls");
  }

  /**
   * @param logger the logger to write to, see getLogger
   */
  public CallLogger(Logger logger) {
    this.logger = logger;
  }

  /**
   * Notes the start time of the next call.
   */
  public void start() {
    startNanos = System.nanoTime();
  }

  /**
   * Logs a finished call that returns nothing.
   *
   * @param target the object called
   * @param method the method name
   * @param arguments the call's arguments
   */
  public void finish(Object target, String method, Object[] arguments) {
    log(target, method, arguments, "");
  }

  /**
   * Logs a finished call and a summary of its result (null when the call threw).
   *
   * @param result the value returned
   * @param target the object called
   * @param method the method name
   * @param arguments the call's arguments
   */
  public void finish(Object result, Object target, String method, Object[] arguments) {
    log(target, method, arguments, " returned " + summary(result));
  }

  private void log(Object target, String method, Object[] arguments, String outcome) {
    if (logger.isLoggable(Level.FINE)) {
      long millis = (System.nanoTime() - startNanos) / 1000000L;
      String className = target == null ? "null" : target.getClass().getSimpleName();
      logger.fine(className + "." + method + "(" + shorten(Arrays.deepToString(arguments)) + ")"
          + outcome + " in " + millis + " ms");
    }
  }

  private static String summary(Object result) {
    if (result instanceof Map) {
      return ((Map<?, ?>) result).size() + " entries " + shorten(((Map<?, ?>) result).keySet().toString());
    }
    if (result instanceof Collection) {
      return ((Collection<?>) result).size() + " items";
    }
    return shorten(String.valueOf(result));
  }

  private static String shorten(String text) {
    return text.length() <= MAX_ARGUMENT_TEXT ? text : text.substring(0, MAX_ARGUMENT_TEXT) + "...";
  }
}
