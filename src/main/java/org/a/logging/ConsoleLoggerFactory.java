/*
 * Implements SLF4J's ILoggerFactory by keeping one ConsoleLogger per name under the factory's
 * lock, so the same name always returns the same instance.
 */
package org.a.logging;

import java.util.HashMap;
import java.util.Map;

public class ConsoleLoggerFactory implements org.slf4j.ILoggerFactory {
  private final Map<String, ConsoleLogger> loggers = new HashMap<String, ConsoleLogger>();

  private ConsoleLogger getOrCreateLogger(String name) {
    synchronized (this) {
      ConsoleLogger logger = loggers.get(name);
      if (logger == null) {
        logger = new ConsoleLogger(name);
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
