/*
 * Handles SSL certificate rotation commands. It reads the target version from the command's JSON
 * data and downloads a new certificate only when that version is higher than the one recorded in
 * the config. A missing key, a value of the wrong type or a download failure becomes the error
 * message of the completion event published at the end.
 */
package com.soldevia.rdm.security.android.telemetry.host;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.core.spi.CommandExecutor;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.impl.CommandEventPublisher;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.impl.SslCertificateManager;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

import java.util.Map;

/**
 * This is a command executor class of _RDM_RotateSSLCert for SSL certificate rotation .
 * <p>
 */
public class RotateSSLCertCommandExecutor implements CommandExecutor {


    @Override
    public void executeCommand(CommandDetails commandDetails, String configJson, String serverPublicKey, String cPasswordQuery, int environmentType, String certificatesJson) {

        RdmSecurityUtils.logInfo("Certificate Rotate Command Executor started.");

        CommandCompletedEventDetail commandCompletedEventDetail = new CommandCompletedEventDetail();
        commandCompletedEventDetail.setCommandId(commandDetails.getCommandId());

        try {
            Map<String, Object> commandDataObject = commandDetails.getCommandDataJSON();

            // The upgradeVersion key is required; without it an RDMException is thrown and
            // reported as the command's error.
            if (!commandDataObject.containsKey("upgradeVersion")) {
                throw new RDMException("_RDM_RotateSSLCert command data cannot be null");
            } else {
                // The cast expects an Integer; a Long or String value throws ClassCastException
                // and a null value throws NullPointerException on unboxing, both reported through
                // the catch.
                int upgradedVersion = (Integer) commandDataObject.get("upgradeVersion");
                int currentVersion = RdmSecurityUtils.getSslCertVersion(configJson);

                SslCertificateManager sslCertificateManager = new SslCertificateManager(commandDetails.getEnvironment());
                // Strictly greater: with upgradeVersion 3 and current 3 nothing is downloaded,
                // with 4 and 3 the certificate is fetched; the success log runs in both cases.
                if (upgradedVersion > currentVersion) {
                    sslCertificateManager.downloadSslCertificate(configJson,true);
                }
            }
            RdmSecurityUtils.logInfo("SSL Certificate Rotated successfully");

        } catch (Throwable e) {
            RdmSecurityUtils.logInfo("Error Executing SSLCertificateRotated Command:" + e.getMessage());
            commandCompletedEventDetail.setErrorMessage(e.getMessage());
        }

        CommandEventPublisher commandEventPublisher = new CommandEventPublisher();
        commandEventPublisher.publishCommandCompleted(configJson, commandDetails, commandCompletedEventDetail);

    }


}
