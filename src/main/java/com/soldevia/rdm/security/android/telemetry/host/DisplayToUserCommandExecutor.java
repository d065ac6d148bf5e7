/*
 * Relays a server-supplied message to the host application as a local broadcast. The command data
 * goes unchanged into the USER_MESSAGE extra of a DISPLAY_TO_USER_INTENT intent, which reaches
 * receivers registered for that action with LocalBroadcastManager in the same process. A
 * completion event with the command id, plus any error message, is then sent through the event
 * publisher.
 */
package com.soldevia.rdm.security.android.telemetry.host;

import android.app.Application;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soldevia.rdm.security.android.telemetry.AppContextHolder;
import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.core.settings.SettingsCrypto;
import com.soldevia.rdm.security.core.spi.CommandExecutor;
import com.soldevia.rdm.security.impl.CommandEventPublisher;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

/**
 * This is Executor which will broadcast OUR message to host so that host application can appropriately display to user.
 * <p>
 */
public class DisplayToUserCommandExecutor implements CommandExecutor {

    /**
     * Action string and extra key that the host's receiver has to register for and read; renaming
     * either changes what the host receives.
     */
    private static final String INTENT_NAME = "DISPLAY_TO_USER_INTENT";
    private static final String INTENT_MESSAGE = "USER_MESSAGE";

    private SettingsCrypto executorHelper;


    public DisplayToUserCommandExecutor() {
        this.executorHelper = new SettingsCrypto();
    }

    /**
     * This interface will receive command details which again needs to be passed down to event publisher.
     *
     * @param commandDetails Command Specific Details sent by server
     */
    @Override
    public void executeCommand(CommandDetails commandDetails, String configJson, String serverPublicKey, String cPasswordQuery, int environmentType, String certificatesJson) {

        RdmSecurityUtils.logInfo("Display To User Command Executor.");

        CommandCompletedEventDetail commandCompletedEventDetail = new CommandCompletedEventDetail();
        commandCompletedEventDetail.setCommandId(commandDetails.getCommandId());

        try {
            // The command data is forwarded exactly as getCommandData returns it; this method does
            // not transform or parse it.
            String decryptedCommandData = commandDetails.getCommandData();
            RdmSecurityUtils.logInfo("Decrypted CommandData::" + decryptedCommandData);

            Application applicationContext = AppContextHolder.getApplication();
            Intent in = new Intent(INTENT_NAME);
            in.putExtra(INTENT_MESSAGE, decryptedCommandData);

            // LocalBroadcastManager delivers only inside the current process, so only receivers
            // registered through it see this intent.
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(in);
        } catch (Throwable e) {
            // Catching Throwable keeps a failed broadcast from skipping the completion event,
            // which then carries the error message.
            RdmSecurityUtils.logInfo("Error Executing Command:" + e.getMessage());
            commandCompletedEventDetail.setErrorMessage(e.getMessage());
        }
        CommandEventPublisher commandEventPublisher = new CommandEventPublisher();
        commandEventPublisher.publishCommandCompleted(configJson, commandDetails, commandCompletedEventDetail);

    }

}
