package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * The host side of the UsbReader stand-in: the connection the driver opens carries its transfers to
 * the stand-in reader. Commands sent out are taken whole; the vendor control request is acknowledged
 * with 00 00.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbReaderConnection extends ShadowUsbDeviceConnection {

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        if ((requestType & UsbConstants.USB_DIR_IN) != 0 && buffer != null) {
            java.util.Arrays.fill(buffer, offset, offset + length, (byte) 0);
        }
        // Every control request succeeds with its full length and an IN request reads zeros,
        // whatever is asked; a real connection passes the request to the device and gives -1 on
        // failure.
        return length;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            return length;
        }
        return UsbReader.answer(buffer, offset, length);
    }
}
