/*
 * Forwards the command data of a SafetyNet check command to the host application as a local
 * broadcast with action SAFETY_NET_CHECK_INTENT and extra MESSAGE, then reports completion to the
 * server. The application instance comes from AppContextHolder. Any throwable during lookup or
 * broadcast is caught and its message attached to the completion event, which is published either
 * way.
 */
package com.soldevia.rdm.security.android.telemetry.host;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soldevia.rdm.security.android.telemetry.AppContextHolder;
import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.core.spi.CommandExecutor;
import com.soldevia.rdm.security.impl.CommandEventPublisher;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

/**
 * This is Executor which will broadcast MESSAGE message to host so that host application can appropriately display to user after SafetyNet check.
 * <p>

 */
public class SafetyNetCheckCommandExecutor implements CommandExecutor {

    /**
     * Action string and extra key the host's local receiver has to use; changing them changes what
     * the host receives.
     */
    private static final String INTENT_NAME = "SAFETY_NET_CHECK_INTENT";
    private static final String INTENT_MESSAGE_1 = "MESSAGE";


    /**
     * This interface will receive command details which again needs to be passed down to event publisher.
     *
     * @param commandDetails Command Specific Details sent by server
     */
    @Override
    public void executeCommand(CommandDetails commandDetails, String configJson, String serverPublicKey, String cPasswordQuery, int environmentType, String certificatesJson) {

        RdmSecurityUtils.logInfo("Safety Net Check Command Executor.");

        CommandCompletedEventDetail commandCompletedEventDetail = new CommandCompletedEventDetail();
        commandCompletedEventDetail.setCommandId(commandDetails.getCommandId());
        try {

            Application appContext = AppContextHolder.getApplication();
            // LocalBroadcastManager is obtained with the application-level context rather than a
            // shorter-lived one.
            Context applicationContext = appContext.getApplicationContext();
            // The payload is forwarded unparsed as the MESSAGE extra, so its format is whatever
            // the server sent.
            String commandData = commandDetails.getCommandData();
            RdmSecurityUtils.logInfo("CommandData::" + commandData);

            Intent in = new Intent(INTENT_NAME);
            in.putExtra(INTENT_MESSAGE_1, commandData);
            // Delivery happens only to receivers registered through LocalBroadcastManager in this
            // process.
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(in);
            RdmSecurityUtils.logInfo("Message Broadcasted for Safety Net Check.");
        } catch (Throwable e) {

            // Catching Throwable ensures the completion event is still published, now carrying the
            // error message.
            RdmSecurityUtils.logInfo("Error Executing Safety Net Check Command:" + e.getMessage());
            commandCompletedEventDetail.setErrorMessage(e.getMessage());
        }
        CommandEventPublisher commandEventPublisher = new CommandEventPublisher();
        commandEventPublisher.publishCommandCompleted(configJson, commandDetails, commandCompletedEventDetail);
    }

}
