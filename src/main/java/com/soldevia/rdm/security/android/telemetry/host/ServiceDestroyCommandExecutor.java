package com.soldevia.rdm.security.android.telemetry.host;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.core.spi.CommandExecutor;
import com.soldevia.rdm.security.impl.CommandEventPublisher;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

/**
 * This is Executor which reports completion of the service destroy command to the server.
 * <p>

 */
public class ServiceDestroyCommandExecutor implements CommandExecutor {


    /**
     * This interface will receive command details which again needs to be passed down to event publisher.
     *
     * @param commandDetails Command Specific Details sent by server
     */
    @Override
    public void executeCommand(CommandDetails commandDetails, String configJson, String serverPublicKey, String cPasswordQuery, int environmentType, String certificatesJson) {

        // No work is done on the device. The server only gets a completion without an error
        // message, which acknowledges the command.
        RdmSecurityUtils.logInfo("Service Destroy Command Executor.");

        CommandCompletedEventDetail commandCompletedEventDetail = new CommandCompletedEventDetail();
        commandCompletedEventDetail.setCommandId(commandDetails.getCommandId());

        // No try block here because nothing above can fail in a way that needs an error message.
        CommandEventPublisher commandEventPublisher = new CommandEventPublisher();
        commandEventPublisher.publishCommandCompleted(configJson, commandDetails, commandCompletedEventDetail);

    }

}
