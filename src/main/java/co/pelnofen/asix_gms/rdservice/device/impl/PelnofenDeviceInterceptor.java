/*
 * Holds the current reader's DeviceInfo and capture result for the RD service. On every call,
 * getDeviceInfo stamps the fixed provider and service ids and the app version onto the stored
 * object. When the reader has a serial number, it also asks the registration handler for the
 * reader's device code and certificate. The progress callback, when one is set, is told when
 * capture data arrives. doDeInit drops that callback and the capture data but keeps the reader.
 */
package co.pelnofen.asix_gms.rdservice.device.impl;

import android.content.Context;
import android.util.Log;

import com.soldevia.rdm.security.android.telemetry.AppContextHolder;
import com.soldevia.rdm.security.exception.RDMException;

import co.pelnofen.asix_gms.rdservice.device.contract.config.DeviceInterceptor;
import co.pelnofen.asix_gms.rdservice.device.store.request.DeviceRegistrationHandler;
import co.pelnofen.asix_gms.rdservice.device.util.RdServiceUtils;
import co.pelnofen.asix_gms.rdservice.helper.ServiceHelper;
import co.pelnofen.asix_gms.rdservice.listener.ProgressCallback;
import co.pelnofen.asix_gms.rdservice.pid.impl.device.BioDeviceInfo;
import co.pelnofen.asix_gms.rdservice.pid.impl.device.DeviceInfo;

/**
 * The interceptor of the Pelnofen readers (R.string.device_interceptor_impl): the provider and
 * service ids, the reader's model as mi, and its device code and certificate once registered.
 */
public class PelnofenDeviceInterceptor implements DeviceInterceptor {
    private static final String TAG = "PelnofenInterceptor";
    private static final String DP_ID = "PELNOFEN.PELNOFEN";
    private static final String RDS_ID = "PELNOFEN.AND.001";

    private DeviceInfo deviceInfo;
    private BioDeviceInfo bioDeviceInfo;
    private ProgressCallback progressCallback;

    public PelnofenDeviceInterceptor() {
    }

    @Override
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /** The reader with the ids filled in, and dc and mc when it is registered. */
    @Override
    public DeviceInfo getDeviceInfo(Context context) {
        // With no reader set this gives null, which RegistrationManager reports as NOTREADY.
        if (deviceInfo == null) {
            return null;
        }
        // Mutates the shared object in place, so every caller holding it sees the same ids.
        deviceInfo.setDpId(DP_ID);
        deviceInfo.setRdsId(RDS_ID);
        deviceInfo.setRdsVer(RdServiceUtils.getRdServiceVersion(context));
        String serialNo = deviceInfo.getSerialNumber();
        // Without a serial number the handler is not asked, so dc and mc keep whatever values they
        // held.
        if (RdServiceUtils.safeLength(serialNo) != 0) {
            DeviceRegistrationHandler handler = new DeviceRegistrationHandler(context, this);
            try {
                deviceInfo.setDeviceCode(handler.getDeviceCode(serialNo));
                deviceInfo.setCertificate(handler.getSignedCertificate(serialNo));
            } catch (RDMException e) {
                Log.i(TAG, "Device is not registered yet: " + e.getMessage());
            }
        }
        return deviceInfo;
    }

    @Override
    public void setBioDeviceInfo(BioDeviceInfo bioDeviceInfo) {
        this.bioDeviceInfo = bioDeviceInfo;
        if (progressCallback != null) {
            progressCallback.showMessage("Preparing PID data...");
        }
    }

    @Override
    public BioDeviceInfo getBioDeviceInfo() {
        return bioDeviceInfo;
    }

    @Override
    public void setProgressDialogUpdateListener(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    @Override
    public String getDpId() {
        return DP_ID;
    }

    @Override
    public String getRdsId() {
        return RDS_ID;
    }

    @Override
    public String getModelId() {
        // Null until a reader is set.
        return deviceInfo == null ? null : deviceInfo.getModel();
    }

    @Override
    public String getHostId(Context context) {
        return RdServiceUtils.getSystemId(context);
    }

    @Override
    public String getEnvironment() {
        // Reads the settings through the application context, not through a passed one.
        return ServiceHelper.getEnvironment(AppContextHolder.getApplication());
    }

    @Override
    public void doDeInit(Context context) {
        // deviceInfo is kept, so the reader stays known after a capture ends.
        bioDeviceInfo = null;
        progressCallback = null;
    }
}
