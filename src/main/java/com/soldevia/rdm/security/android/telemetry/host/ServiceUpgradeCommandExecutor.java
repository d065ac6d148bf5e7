/*
 * Turns a service upgrade command into a local broadcast for the host app. The command data is
 * parsed as JSON into the nested CommandData holder, and its download URL and upgrade version
 * become the DOWNLOAD_URL and UPGRADE_VERSION extras of a SERVICE_UPGRADE_INTENT intent. Parsing
 * or broadcast failures are caught and recorded as the error message, and the completion event is
 * published afterwards in every case.
 */
package com.soldevia.rdm.security.android.telemetry.host;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soldevia.rdm.security.android.telemetry.AppContextHolder;
import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.core.settings.SettingsCrypto;
import com.soldevia.rdm.security.core.spi.CommandExecutor;
import com.soldevia.rdm.security.impl.CommandEventPublisher;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * This is Executor which will broadcast the download URL and upgrade version to host so that host application can appropriately upgrade the service.
 * <p>
 */
public class ServiceUpgradeCommandExecutor implements CommandExecutor {

    private SettingsCrypto executorHelper;

    /**
     * Action and extra keys the host receiver reads; both extras are Strings and can be null when
     * the JSON lacks the field.
     */
    private static final String INTENT_NAME = "SERVICE_UPGRADE_INTENT";
    private static final String INTENT_MESSAGE_1 = "DOWNLOAD_URL";
    private static final String INTENT_MESSAGE_2 = "UPGRADE_VERSION";

    public ServiceUpgradeCommandExecutor() {
        this.executorHelper = new SettingsCrypto();
    }

    /**
     * This interface will receive command details which again needs to be passed down to event publisher.
     *
     * @param commandDetails Command Specific Details sent by server
     */
    @Override
    public void executeCommand(CommandDetails commandDetails, String configJson, String serverPublicKey, String cPasswordQuery, int environmentType, String certificatesJson) {

        RdmSecurityUtils.logInfo("Service Upgrade Command Executor.");

        CommandCompletedEventDetail commandCompletedEventDetail = new CommandCompletedEventDetail();
        commandCompletedEventDetail.setCommandId(commandDetails.getCommandId());

        try {

            Application appContext = AppContextHolder.getApplication();
            Context applicationContext = appContext.getApplicationContext();
            String commandData = commandDetails.getCommandData();
            RdmSecurityUtils.logInfo("Decrypted CommandData::" + commandData);
            ObjectMapper objectMapper = new ObjectMapper();
            // With this turned off, extra properties are ignored, so
            // {"downloadUrl":"u","upgradeVersion":"2","notes":"x"} still parses; left on, Jackson
            // would throw UnrecognizedPropertyException for notes.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // Jackson fills CommandData through its setters; malformed JSON makes this throw, and
            // the broadcast is skipped while the error is recorded below.
            CommandData commandDataFields = objectMapper.readValue(commandData, CommandData.class);
            Intent in = new Intent(INTENT_NAME);
            in.putExtra(INTENT_MESSAGE_1, commandDataFields.getDownloadUrl());
            // A field absent from the JSON leaves its getter returning null, so the extra is
            // stored as a null String rather than being left out.
            in.putExtra(INTENT_MESSAGE_2, commandDataFields.getUpgradeVersion());
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(in);
            RdmSecurityUtils.logInfo("Message Broadcasted for Service Upgrade.");
        } catch (Throwable e) {

            // Catching Throwable keeps a parse or broadcast failure from skipping the completion
            // event, which then carries the error message.
            RdmSecurityUtils.logInfo("Error Executing Service Upgrade Command:" + e.getMessage());
            commandCompletedEventDetail.setErrorMessage(e.getMessage());
        }

        CommandEventPublisher commandEventPublisher = new CommandEventPublisher();
        commandEventPublisher.publishCommandCompleted(configJson, commandDetails, commandCompletedEventDetail);

    }

    /**
     * Binding target for the command JSON; the property names downloadUrl and upgradeVersion come
     * from the getter and setter names and must match the JSON keys.
     */
    private static class CommandData {
        private String downloadUrl;
        /**
         * Kept as a String: a JSON number such as 5 is coerced by Jackson to "5", so the extra is
         * always sent as text.
         */
        private String upgradeVersion;

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public String getUpgradeVersion() {
            return upgradeVersion;
        }

        public void setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public void setUpgradeVersion(String upgradeVersion) {
            this.upgradeVersion = upgradeVersion;
        }
    }
}
