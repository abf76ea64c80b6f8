/*
 * Implements SLF4J's ILoggerFactory by keeping one AndroidLogger per name under the factory's
 * lock, so the same name always returns the same instance.
 */
package org.a.logging;

import java.util.HashMap;
import java.util.Map;

public class AndroidLoggerFactory implements org.slf4j.ILoggerFactory {
  private final Map<String, AndroidLogger> loggers = new HashMap<String, AndroidLogger>();

  private AndroidLogger getOrCreateLogger(String name) {
    synchronized (this) {
      AndroidLogger logger = loggers.get(name);
      if (logger == null) {
        logger = new AndroidLogger(name);
        loggers.put(name, logger);
      }

      return logger;
    }
  }

  @Override
  public final org.slf4j.Logger getLogger(String name) {
    return getOrCreateLogger(name);
  }

}
