package com.soldevia.rdm.security.android.telemetry.host;

import android.app.Application;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soldevia.rdm.security.android.telemetry.AppContextHolder;
import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.core.spi.CommandExecutor;
import com.soldevia.rdm.security.impl.CommandEventPublisher;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

/**
 * This Command Executor will send INTENT_MESSAGE message to host to inform host removal. Host can do appropriate cleanup after this event.
 * <p>
 */
public class InformHostRemovalCommandExecutor implements CommandExecutor {

    /**
     * The host must listen for this action and key to run its cleanup. Renaming them breaks that
     * contract.
     */
    private static final String INTENT_NAME = "INFORM_HOST_REMOVAL_INTENT";
    private static final String INTENT_MESSAGE = "INFORM_HOST_REMOVAL_MESSAGE";


    /**
     * This method will broadcast INTENT_MESSAGE message so that host can do appropriate cleanup.
     *
     * @param commandDetails Command Specific Details sent by server
     */
    @Override
    public void executeCommand(CommandDetails commandDetails, String configJson, String serverPublicKey, String cPasswordQuery, int environmentType, String certificatesJson) {

        RdmSecurityUtils.logInfo("Inform Host Removal command executor called");

        CommandCompletedEventDetail commandCompletedEventDetail = new CommandCompletedEventDetail();
        commandCompletedEventDetail.setCommandId(commandDetails.getCommandId());

        try {
            Application applicationContext = AppContextHolder.getApplication();
            Intent in = new Intent(INTENT_NAME);
            // The message is fixed and no command data is read.
            in.putExtra(INTENT_MESSAGE, "Host is removed.");

            // If no receiver is registered, sendBroadcast returns false and nothing happens.
            // Completion is still reported without an error.
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(in);
        } catch (Throwable e) {
            RdmSecurityUtils.logInfo("Error Executing Inform host removal Command : " + e.getMessage());
            commandCompletedEventDetail.setErrorMessage(e.getMessage());
        }
        // Always published, with an error message only when the broadcast threw.
        CommandEventPublisher commandEventPublisher = new CommandEventPublisher();
        commandEventPublisher.publishCommandCompleted(configJson, commandDetails, commandCompletedEventDetail);

    }

}
