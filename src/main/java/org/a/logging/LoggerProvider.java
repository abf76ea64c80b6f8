package org.a.logging;

import android.util.Log;

/**
 * Factory for loggers.
 *
 */
public final class LoggerProvider {
  public static String VERSION = "1.5.8";

  /**
   * Created eagerly at class initialization, so the constructor runs exactly once.
   */
  private static final LoggerProvider instance = new LoggerProvider();

  public static final LoggerProvider getInstance() {
    return instance;
  }

  public org.slf4j.ILoggerFactory factory;

  // informational, can be retrieved externally to check which is used.
  // Set by the constructor, so it must not be re-initialized afterwards.
  private static String factoryClassName;

  /**
   * Any Exception from creating the Android factory or from Log.i switches to console output and
   * discards a factory already built; an Error is not caught.
   */
  private LoggerProvider() {
    try {
      factory = new AndroidLoggerFactory();
      factoryClassName = AndroidLoggerFactory.class.getName();
      Log.i("-----", "Using android logger factory");
    } catch (Exception ignore) {
      factory = new ConsoleLoggerFactory();
      factoryClassName = ConsoleLoggerFactory.class.getName();
      System.out.println("Using console logger factory");
    }
  }

  public static String getFactoryClassName() {
    return factoryClassName;
  }

}
