/*
 * Two callbacks with no arguments, so a listener learns only that an attach or detach happened,
 * not which device.
 */
package com.pelnofen.trustfinger.sdk;

/** Told when a supported reader is attached or detached. */
public interface DeviceListener {
    void deviceAttached();

    void deviceDetached();
}
