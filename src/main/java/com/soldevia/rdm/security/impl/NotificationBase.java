/*
 * Gives subclasses one helper that passes an icon, notification type and title to the shared
 * notification manager.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.exception.RDMException;

public class NotificationBase {

    protected void notifyUser(String icon, String notificationType, String title)
            throws RDMException {
        com.soldevia.rdm.security.core.ComponentFactory
                .getNotificationManager().showNotification(icon, notificationType, title);
    }

}
