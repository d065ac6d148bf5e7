/*
 * Turns three broadcasts into calls on the TrustFinger it was built with. It reads that object's
 * openListener, deviceListener and activeDevice fields directly, and skips each listener call when
 * that listener is null.
 */
package com.pelnofen.trustfinger.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

/**
 * TrustFinger's receiver: a permission answer opens the reader (or reports the denial), an attached
 * reader is scanned for, a detached one closes every session.
 */
public class UsbPermissionReceiver extends BroadcastReceiver {
    private final TrustFinger trustFinger;

    public UsbPermissionReceiver(TrustFinger trustFinger) {
        this.trustFinger = trustFinger;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        try {
            if (TrustFinger.USB_PERMISSION_ACTION.equals(action)) {
                // A missing EXTRA_PERMISSION_GRANTED extra reads as false, so it is handled as a
                // denial.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    // refreshDevices runs first, so openSuccess receives activeDevice as it stands
                    // after that refresh.
                    trustFinger.refreshDevices();
                    if (trustFinger.openListener != null) {
                        trustFinger.openListener.openSuccess(trustFinger.activeDevice);
                    }
                } else if (trustFinger.openListener != null) {
                    trustFinger.openListener.openFail("USB permission denied");
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                trustFinger.refreshDevices();
                if (trustFinger.deviceListener != null) {
                    trustFinger.deviceListener.deviceAttached();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Sessions are closed before deviceDetached is called, so the listener runs with
                // them already closed.
                trustFinger.closeAllDev();
                if (trustFinger.deviceListener != null) {
                    trustFinger.deviceListener.deviceDetached();
                }
            }
        } catch (TrustFingerException e) {
            if (trustFinger.openListener != null) {
                trustFinger.openListener.openFail(e.getType().name());
            }
        }
    }
}
