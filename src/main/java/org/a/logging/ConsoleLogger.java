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
   * Tag is "Q." plus the simple class name; b keeps the full name.
   */
  ConsoleLogger(String className) {
    this.b = className;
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
  public boolean a() {
    return false;
  }

  @Override
  public boolean b() {
    return false;
  }

  private void printLine(String level, String act, String msg) {
    String threadName;
    threadName = Thread.currentThread().getName();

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

    // Fixed-width columns: the level is right-aligned in 5 characters, the logger name
    // left-aligned in 35.
    String loginfo = String.format("%s:  %5s %-35s [%-20s]   ", new Date().toString(),
        level, act, threadName);
    System.out.print(loginfo);
    System.out.println(msg);
  }

  @Override
  public void a(String msg, Object obj) {
  }

  @Override
  public void a(String msg) {
  }

  @Override
  public void b(String s, Object[] t) {
  }

  @Override
  public void a(String s, Object[] t) {
  }

  @Override
  public void c(String s, Object[] t) {
    printLine("INFO", b, MessageFormatter.format(s, t));
  }

  @Override
  public void d(String s, Object[] t) {
    printLine("WARN", b, MessageFormatter.format(s, t));
  }

  @Override
  public void e(String s, Object[] t) {
    printLine("ERROR", b, MessageFormatter.format(s, t));
  }

  @Override
  public void a(String s, Throwable thr) {
  }

  @Override
  public void b(String s, Throwable thr) {
    printLine("ERROR", b, s);
    // The line goes to standard out, the stack trace to standard error.
    thr.printStackTrace();
  }
}
