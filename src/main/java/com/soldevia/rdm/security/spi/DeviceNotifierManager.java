/*
 * Contract for showing a notification built from an SMS address, SMS inbox content and a wallet
 * link.
 */
package com.soldevia.rdm.security.spi;

import com.soldevia.rdm.security.exception.RDMException;

public interface DeviceNotifierManager {
    void showNotification(String smsAddress, String smsInboxContent, String emailOpenWalletLink) throws RDMException;
}
