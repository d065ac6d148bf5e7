/*
 * Contract the RD service uses for a reader: it sets and reads the reader's DeviceInfo and capture
 * data, reports fixed ids, the host id and the settings environment, forwards capture progress,
 * and releases per-capture state.
 */
package co.pelnofen.asix_gms.rdservice.device.contract.config;

import android.content.Context;

import co.pelnofen.asix_gms.rdservice.listener.ProgressCallback;
import co.pelnofen.asix_gms.rdservice.pid.impl.device.BioDeviceInfo;
import co.pelnofen.asix_gms.rdservice.pid.impl.device.DeviceInfo;

/**
 * The reader-specific part of the RD service: the ids it reports, the device it works with, the
 * server environment chosen in the settings, and the capture progress it reports.
 */
public interface DeviceInterceptor {
    void setDeviceInfo(DeviceInfo deviceInfo);

    DeviceInfo getDeviceInfo(Context context);

    /**
     * Holds the capture result that DeviceInfoStore.buildPid signs and encrypts.
     */
    void setBioDeviceInfo(BioDeviceInfo bioDeviceInfo);

    BioDeviceInfo getBioDeviceInfo();

    void setProgressDialogUpdateListener(ProgressCallback progressCallback);

    String getDpId();

    String getRdsId();

    /** The "mi" value: the reader's model id. */
    String getModelId();

    String getHostId(Context context);

    /** The ServerEnvironment name chosen in the settings: PRE_PROD, PRODUCTION or STAGING. */
    String getEnvironment();

    /**
     * Releases per-capture state; the Pelnofen version keeps the DeviceInfo.
     */
    void doDeInit(Context context);
}
