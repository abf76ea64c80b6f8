/*
 * Sends SLF4J calls to the Android log under a short tag and also hands each message to LogCapture
 * under the full class name. Output for each level is gated on levelConfig. Most overloads wrap
 * their arguments in an array and call the Object[] form of the same level. The Object[] forms put
 * a cached per-thread prefix from threadPrefix in front of the MessageFormatter result, and pass a
 * Throwable in the last argument slot on as the call's exception.
 */
package org.a.logging;

import android.util.Log;

import com.ralrelix.logging.capture.LogCapture;

import java.util.HashMap;
import java.util.Map;

/**
 * Log using Log.i, Log.e, etc..
 */
public final class AndroidLogger extends org.slf4j.helpers.MarkerIgnoringBase {
  protected String tag;

  protected LogLevelConfig levelConfig;

  // thread related data.

  Map<String, String> threadPrefixes = new HashMap<String, String>();

  // we cache the thread names for up to an hour - I think it should
  // be long enough and it doesn't hurt if we get it wrong since it's
  // only for viewing the logs.
  long lastCacheClear;

  @Override
  public boolean isTraceEnabled() {
    return levelConfig.isTraceEnabled();
  }

  @Override
  public boolean isDebugEnabled() {
    return levelConfig.isDebugEnabled();
  }

  /**
   * name keeps the full class name for the captured log; a name without dots is used whole for the
   * tag.
   */
  AndroidLogger(String className) {
    this.name = className;
    // For "org.a.Foo", idx is 5, so the tag is "G.Foo" while name keeps "org.a.Foo"; with no dot,
    // idx is -1 and the whole name is used.
    int idx = className.lastIndexOf('.');
    if (idx >= 0) {
      // skip the dot
      tag = "G." + className.substring(idx + 1);
    } else {
      tag = "G." + className;
    }
    // Every logger gets the same LogLevelConfig, and its checks read one static level, so all tags
    // are switched on and off together.
    levelConfig = LogLevelConfig.getInstance();
  }

  /**
   * Returns o as a Throwable and prints its stack trace to standard error as a side effect; any
   * other object, or null, gives null.
   */
  private static Throwable extractThrowable(Object o) {
    Throwable result = null;
    if (o instanceof Throwable) {
      result = (Throwable) o;
      ((Throwable) o).printStackTrace();
    }
    return result;
  }

  /**
   * Only the last element is checked, so a Throwable earlier in the array is formatted as text but
   * not reported; a null or empty array gives null.
   */
  private static Throwable extractLastThrowable(Object[] args) {
    if (args == null || args.length <= 0) {
      return null;
    }
    return extractThrowable(args[args.length - 1]);
  }

  /**
   * The second slot stays null, so "a={} b={}" with 1 gives "a=1 b=null".
   */
  private String formatMessage(String msg, Object arg1) {
    return threadPrefix() + MessageFormatter.format(msg, new Object[] {arg1, null });
  }

  /**
   * Locks this logger so threads sharing it read and fill threadPrefixes one at a time.
   */
  private synchronized String threadPrefix() {
    String prefix;
    String threadName = Thread.currentThread().getName();

      prefix = threadPrefixes.get(threadName);
      if (prefix == null) {
        // Clearing happens only on a cache miss and only if the last clear is over an hour old;
        // lastCacheClear starts at 0, so the first miss clears the empty map and records the time.
        if (lastCacheClear < System.currentTimeMillis() - (3600*1000)) {
          // once every hour at most
          threadPrefixes.clear();
          lastCacheClear = System.currentTimeMillis();
        }

        // Padding and then cutting at 20 gives a fixed width: "main" becomes "[main", 15 spaces
        // and "] ", 22 characters in all; names over 19 characters are cut.
        prefix = ("[" + threadName + "                                                  ").substring(0, 20) + "] ";

        threadPrefixes.put(threadName, prefix);
      }
      return prefix;
  }

  private String formatArgs(String msg, Object[] obj) {
    return threadPrefix() + MessageFormatter.format(msg, obj);
  }

  @Override
  public void debug(String msg, Object obj) {
    if (levelConfig.isDebugEnabled()) {
      Log.d(tag, formatMessage(msg, obj));
      // The message is formatted a second time for LogCapture, and obj counts as the throwable
      // only when it is one.
      LogCapture.log("DEBUG", name, formatMessage(msg, obj), extractThrowable(obj));
    }
  }

    @Override
    public void trace(String msg) {
      if (levelConfig.isTraceEnabled()) {
        // The message is sent unformatted, and LogCapture gets it without the thread prefix.
        Log.d(tag, threadPrefix() + msg);
        LogCapture.log("TRACE", name, msg);
      }
  }

  @Override
  public void debug(String msg, Object[] obj) {
    if (levelConfig.isDebugEnabled()) {
      Log.d(tag, formatArgs(msg, obj));
      LogCapture.log("DEBUG", name, formatArgs(msg, obj), extractLastThrowable(obj));
    }
  }

  @Override
  public void trace(String msg, Object[] obj) {
    if (levelConfig.isTraceEnabled()) {
      Log.v(tag, formatArgs(msg, obj));
      LogCapture.log("TRACE", name, formatArgs(msg, obj), extractLastThrowable(obj));
    }
  }

  @Override
  public void info(String msg, Object[] obj) {
    if (levelConfig.isInfoEnabled()) {
      Log.i(tag, formatArgs(msg, obj));
      LogCapture.log("INFO", name, formatArgs(msg, obj), extractLastThrowable(obj));
    }
  }

  @Override
  public void warn(String msg, Object[] obj) {
    if (levelConfig.isWarnEnabled()) {
      Log.w(tag, formatArgs(msg, obj));
      LogCapture.log("WARN", name, formatArgs(msg, obj), extractLastThrowable(obj));
    }
  }

  @Override
  public void error(String msg, Object[] obj) {
    if (levelConfig.isErrorEnabled()) {
      Log.e(tag, formatArgs(msg, obj));
      LogCapture.log("ERROR", name, formatArgs(msg, obj), extractLastThrowable(obj));
    }
  }

  @Override
  public void trace(String msg, Throwable throwable) {
    if (levelConfig.isTraceEnabled()) {
      Log.v(tag, threadPrefix() + msg, throwable);
      extractThrowable(throwable);
      LogCapture.log("TRACE", name, msg, throwable);
    }
  }

  @Override
  public void error(String msg, Throwable throwable) {
    if (levelConfig.isErrorEnabled()) {
      Log.e(tag, msg, throwable);
      extractThrowable(throwable);
      LogCapture.log("ERROR", name, msg, throwable);
    }
  }

  // The rest of org.slf4j.Logger, which the app doesn't call: each form hands on to the Object[]
  // form of its level above.
  @Override
  public void trace(String msg, Object arg) {
    trace(msg, new Object[] {arg});
  }

  @Override
  public void trace(String msg, Object arg1, Object arg2) {
    trace(msg, new Object[] {arg1, arg2});
  }

  @Override
  public void debug(String msg) {
    // An empty array skips the formatter's loop, so msg comes out as given, after the prefix.
    debug(msg, new Object[0]);
  }

  @Override
  public void debug(String msg, Object arg1, Object arg2) {
    debug(msg, new Object[] {arg1, arg2});
  }

  @Override
  public void debug(String msg, Throwable throwable) {
    // With throwable as the only argument, extractLastThrowable finds it for LogCapture; a msg
    // with no {} is returned unchanged by the formatter.
    debug(msg, new Object[] {throwable});
  }

  @Override
  public boolean isInfoEnabled() {
    return levelConfig.isInfoEnabled();
  }

  @Override
  public void info(String msg) {
    info(msg, new Object[0]);
  }

  @Override
  public void info(String msg, Object arg) {
    info(msg, new Object[] {arg});
  }

  @Override
  public void info(String msg, Object arg1, Object arg2) {
    info(msg, new Object[] {arg1, arg2});
  }

  @Override
  public void info(String msg, Throwable throwable) {
    info(msg, new Object[] {throwable});
  }

  @Override
  public boolean isWarnEnabled() {
    return levelConfig.isWarnEnabled();
  }

  @Override
  public void warn(String msg) {
    warn(msg, new Object[0]);
  }

  @Override
  public void warn(String msg, Object arg) {
    warn(msg, new Object[] {arg});
  }

  @Override
  public void warn(String msg, Object arg1, Object arg2) {
    warn(msg, new Object[] {arg1, arg2});
  }

  @Override
  public void warn(String msg, Throwable throwable) {
    warn(msg, new Object[] {throwable});
  }

  @Override
  public boolean isErrorEnabled() {
    return levelConfig.isErrorEnabled();
  }

  @Override
  public void error(String msg) {
    error(msg, new Object[0]);
  }

  @Override
  public void error(String msg, Object arg) {
    error(msg, new Object[] {arg});
  }

  @Override
  public void error(String msg, Object arg1, Object arg2) {
    error(msg, new Object[] {arg1, arg2});
  }
}
