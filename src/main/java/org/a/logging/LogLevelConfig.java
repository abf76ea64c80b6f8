/*
 * Answers whether each level is on by checking that the fixed threshold's severity is no higher
 * than that level's. The threshold is WARN (5), so trace, debug and info return false and warn and
 * error return true.
 */
package org.a.logging;

public final class LogLevelConfig {

  private static LogLevelConfig instance;

  private static LogLevel level = LogLevel.WARN;

  public static LogLevelConfig getInstance() {
    if (instance == null) {
      instance = new LogLevelConfig();
    }
    return instance;
  }

  public static boolean isTraceEnabled() {
    return level.severity <= LogLevel.TRACE.severity;
  }

  public static boolean isDebugEnabled() {
    return level.severity <= LogLevel.DEBUG.severity;
  }

  public static boolean isInfoEnabled() {
    return level.severity <= LogLevel.INFO.severity;
  }

  public static boolean isWarnEnabled() {
    return level.severity <= LogLevel.WARN.severity;
  }

  public static boolean isErrorEnabled() {
    return level.severity <= LogLevel.ERROR.severity;
  }

}
