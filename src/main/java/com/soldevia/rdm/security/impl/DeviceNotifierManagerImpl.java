/*
 * Passes notification text, title and action unchanged to one NotificationBase instance held by
 * each manager object.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.spi.DeviceNotifierManager;

public class DeviceNotifierManagerImpl implements DeviceNotifierManager {
    NotificationBase helper = new NotificationBase();

    @Override
    public void showNotification(final String messageText, final String messageTitle, String messageAction)
            throws RDMException {
        helper.notifyUser(messageText, messageTitle, messageAction);
    }
}
