/*
 * Shows a notification from a type, title and message, reporting failure as RDMException.
 */
package com.soldevia.rdm.security.core.spi;

import com.soldevia.rdm.security.exception.RDMException;

public interface Notifier {
  void showNotification(String notificationType, String title, String message) throws
                                                                               RDMException;
}
