package org.a.logging;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class ConsoleLogger extends org.slf4j.helpers.MarkerIgnoringBase {
  protected String tag;

  Map<String, String> threadNames = new HashMap<String, String>();

  // we cache the thread names for up to an hour - I think it should
  // be long enough and it doesn't hurt if we get it wrong since it's
  // only for viewing the logs.
  long lastCacheClear;

  /**
   * Tag is "Q." plus the simple class name; name keeps the full name.
   */
  ConsoleLogger(String className) {
    this.name = className;
    int idx = className.lastIndexOf('.');
    if (idx >= 0) {
      // skip the dot
      tag = "Q." + className.substring(idx + 1);
    } else {
      tag = "Q." + className;
    }
  }

  /**
   * Trace and debug always report disabled, which matches the empty trace and debug methods below.
   */
  @Override
  public boolean isTraceEnabled() {
    return false;
  }

  @Override
  public boolean isDebugEnabled() {
    return false;
  }

  private void printLine(String level, String act, String msg) {
    String threadName;
    threadName = Thread.currentThread().getName();

    synchronized (threadNames) {
      String names = threadNames.get(threadName);
      if (names == null) {
        if (lastCacheClear < System.currentTimeMillis() - (3600*1000)) {
          // once every hour at most
          threadNames.clear();
          lastCacheClear = System.currentTimeMillis();
        }

        // The name is cut or padded to exactly 20 characters, e.g. "main" plus 16 spaces; the
        // cache is cleared at most hourly, on a miss.
        names = (threadName + "                                                  ").substring(0, 20);

        threadNames.put(threadName, names);
      }
      threadName = names;
    }

    // Fixed-width columns: the level is right-aligned in 5 characters, the logger name
    // left-aligned in 35.
    String loginfo = String.format("%s:  %5s %-35s [%-20s]   ", new Date().toString(),
        level, act, threadName);
    System.out.print(loginfo);
    System.out.println(msg);
  }

  @Override
  public void debug(String msg, Object obj) {
  }

  @Override
  public void trace(String msg) {
  }

  @Override
  public void debug(String s, Object[] t) {
  }

  @Override
  public void trace(String s, Object[] t) {
  }

  @Override
  public void info(String s, Object[] t) {
    printLine("INFO", name, MessageFormatter.format(s, t));
  }

  @Override
  public void warn(String s, Object[] t) {
    printLine("WARN", name, MessageFormatter.format(s, t));
  }

  @Override
  public void error(String s, Object[] t) {
    printLine("ERROR", name, MessageFormatter.format(s, t));
  }

  @Override
  public void trace(String s, Throwable thr) {
  }

  @Override
  public void error(String s, Throwable thr) {
    printLine("ERROR", name, s);
    // The line goes to standard out, the stack trace to standard error.
    thr.printStackTrace();
  }

  // The rest of org.slf4j.Logger, which the app doesn't call: trace and debug print nothing, the
  // other forms hand on to the Object[] form of their level above.
  @Override
  public void trace(String msg, Object arg) {
  }

  @Override
  public void trace(String msg, Object arg1, Object arg2) {
  }

  @Override
  public void debug(String msg) {
  }

  @Override
  public void debug(String msg, Object arg1, Object arg2) {
  }

  @Override
  public void debug(String msg, Throwable throwable) {
  }

  @Override
  public boolean isInfoEnabled() {
    return true;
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
    return true;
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
    return true;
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
