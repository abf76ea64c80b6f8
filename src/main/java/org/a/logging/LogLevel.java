/*
 * Log levels ranked by severity, from TRACE (2) up to ERROR (6).
 */
package org.a.logging;

public enum LogLevel {
  TRACE(2), DEBUG(3), INFO(4), WARN(5), ERROR(6),;

  LogLevel(int i) {
    this.severity = i;
  }

  int severity;

}
