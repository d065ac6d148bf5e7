/*
 * Holds an error code and message, the commands split into device and host arrays, and the ids of
 * the events acknowledged by the server. Each field is null until set.
 */
package com.soldevia.rdm.security.models;

import com.soldevia.rdm.security.core.models.CommandDetails;

/** Telemetry reply: the commands to run and the event ids the server received. */
public class TelemetryResponse {
    private String errorCode;
    private String errorMessage;
    /**
     * Device and host commands share the CommandDetails type and differ only by which field holds
     * them.
     */
    private CommandDetails[] deviceCommands;
    private CommandDetails[] hostCommands;
    /**
     * The getter returns the same array that was set, not a copy. A null array and an empty array
     * are both possible.
     */
    private String[] receivedEventIds;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public CommandDetails[] getDeviceCommands() {
        return deviceCommands;
    }

    public void setDeviceCommands(CommandDetails[] deviceCommands) {
        this.deviceCommands = deviceCommands;
    }

    public CommandDetails[] getHostCommands() {
        return hostCommands;
    }

    public void setHostCommands(CommandDetails[] hostCommands) {
        this.hostCommands = hostCommands;
    }

    public String[] getReceivedEventIds() {
        return receivedEventIds;
    }

    public void setReceivedEventIds(String[] receivedEventIds) {
        this.receivedEventIds = receivedEventIds;
    }
}
