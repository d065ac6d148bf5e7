/*
 * Logging sink taking a message, optionally with the throwable behind it.
 */
package com.soldevia.rdm.security.core.spi;

public interface RdmLogger {
  void log(String message);

  void log(String message, Throwable throwable);
}
