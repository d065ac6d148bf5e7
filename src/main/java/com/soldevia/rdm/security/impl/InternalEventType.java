/*
 * Lists internal event types, each carrying an event name, a flag saying whether it persists, and
 * a description.
 */
package com.soldevia.rdm.security.impl;

public enum InternalEventType {
    /**
     * The only constant, marked not persistent.
     */
    _RDM_Reregister("_RDM_Reregister", false, "Device is deregistered");

    private final String eventName;
    private final boolean persistent;
    private final String description;

    private InternalEventType(String eventName, boolean persistent, String description) {
        this.eventName = eventName;
        this.persistent = persistent;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public boolean isPersistent() {
        return persistent;
    }
}
