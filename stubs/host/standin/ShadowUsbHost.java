package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host's USB service as a device has it: a device the app has no permission for does not open,
 * and a permission request waits for the user's answer, which the service then sends through the
 * app's PendingIntent with the device and the answer filled in.
 */
@Implements(UsbManager.class)
public class ShadowUsbHost extends ShadowUsbManager {
    private final Map<PendingIntent, UsbDevice> requests = new LinkedHashMap<>();

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        return hasPermission(device) ? super.openDevice(device) : null;
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent answer) {
        // Every request waits for answer() here, unlike Android, which replies at once with
        // granted true, without a dialog, when the app already has permission for the device.
        requests.put(answer, device);
    }

    /** The user answers every permission dialog that is open. */
    public void answer(Context context, boolean granted) throws PendingIntent.CanceledException {
        Map<PendingIntent, UsbDevice> open = new LinkedHashMap<>(requests);
        requests.clear();
        for (Map.Entry<PendingIntent, UsbDevice> request : open.entrySet()) {
            if (granted) {
                grantPermission(request.getValue());
            }
            request.getKey().send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, request.getValue())
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        }
    }
}
