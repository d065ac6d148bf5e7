/*
 * Holds two text fields, the command's id and an error message. Both start as null and are stored
 * as given.
 */
package com.soldevia.rdm.security.models;

/** Data of the event that reports a finished server command. */
public class CommandCompletedEventDetail {
    private String commandId;
    /**
     * Stays null until setErrorMessage is called.
     */
    private String errorMessage;

    public String getCommandId() {
        return commandId;
    }

    public void setCommandId(String commandId) {
        this.commandId = commandId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
