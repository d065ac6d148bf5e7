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
 * This is Executor which will broadcast INTENT_MESSAGE message to host so that host can take appropriate action for time change.
 * <p>
 */
public class DateSyncCommandExecutor implements CommandExecutor {

    /**
     * Host receivers must register this exact action and read the extra under this key, so
     * renaming either breaks them.
     */
    private static final String INTENT_NAME = "DATE_SYNC_INTENT";
    private static final String INTENT_MESSAGE = "DATE_SYNC_MESSAGE";


    /**
     * This interface will receive command details which again needs to be passed down to event publisher.
     *
     * @param commandDetails Command Specific Details sent by server
     */
    @Override
    public void executeCommand(CommandDetails commandDetails, String configJson, String serverPublicKey, String cPasswordQuery, int environmentType, String certificatesJson) {

        RdmSecurityUtils.logInfo("Date Sync Command Executor.");

        CommandCompletedEventDetail commandCompletedEventDetail = new CommandCompletedEventDetail();
        commandCompletedEventDetail.setCommandId(commandDetails.getCommandId());

        try {
            Application applicationContext = AppContextHolder.getApplication();
            Intent in = new Intent(INTENT_NAME);
            // The text is fixed. Command data from the server is not read.
            in.putExtra(INTENT_MESSAGE, "Client(Host) and server time is not sync.");

            // The broadcast stays inside this app's process, so only receivers registered with
            // LocalBroadcastManager get it.
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(in);
        } catch (Throwable e) {
            RdmSecurityUtils.logInfo("Error Executing DateSync Command:" + e.getMessage());
            commandCompletedEventDetail.setErrorMessage(e.getMessage());
        }
        // Any Throwable, including a null application, is caught above, so this always runs.
        CommandEventPublisher commandEventPublisher = new CommandEventPublisher();
        commandEventPublisher.publishCommandCompleted(configJson, commandDetails, commandCompletedEventDetail);
    }

}
