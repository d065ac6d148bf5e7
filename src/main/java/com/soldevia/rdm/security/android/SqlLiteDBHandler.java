/*
 * Implements the RdmDatabase contract over telemetry database singletons: call-detail records that
 * throttle telemetry requests, key/value client settings, and device events. Each method fetches
 * the relevant singleton through getInstance and rethrows any exception as RDMDBException carrying
 * only the message. allowedToSendTelemetryRequest decides whether a request may go out, and
 * updateLastAccessTime records when it did, together forming a time-based limit.
 * getKeyStorePassword always throws, and handleUpgrade only logs.
 */
package com.soldevia.rdm.security.android;

import com.soldevia.rdm.security.android.telemetry.database.CallDetailsDatabase;
import com.soldevia.rdm.security.android.telemetry.database.ClientSettingsDatabase;
import com.soldevia.rdm.security.android.telemetry.database.DeviceEventDatabase;
import com.soldevia.rdm.security.android.telemetry.database.TelemetrySchemaDatabase;
import com.soldevia.rdm.security.core.data.entity.CallDetails;
import com.soldevia.rdm.security.core.data.entity.ClientSettingEntity;
import com.soldevia.rdm.security.core.data.entity.DeviceEventRecord;
import com.soldevia.rdm.security.core.spi.RdmDatabase;
import com.soldevia.rdm.security.exception.RDMDBException;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.impl.DeviceCodeManager;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.impl.ServerEnvironment;

/**
 * This class will handle request for telemetry.
 *
 *
 */
public class SqlLiteDBHandler implements RdmDatabase {

    public SqlLiteDBHandler() {

        try {
            // Creates the schema singleton before any other call. If that fails, it is only logged
            // and the handler is still constructed.
            TelemetrySchemaDatabase.getInstance();
        } catch (RDMException excep) {
            RdmSecurityUtils.logInfo(excep.getMessage());
        }
    }

    /**
     * Create an instance of callDetails entity.
     *
     * @return call details
     */
    private CallDetails createNewTCD(String telemetryType, String deviceId, String deviceCode, String cliInfo) {
        // Fields are filled by argument position: first to device id, second to telemetry type,
        // third to app id, fourth to session token. The created time and the last access time get
        // the same current timestamp.
        CallDetails tcd = new CallDetails();
        tcd.setDeviceId(telemetryType);
        tcd.setTelemetryType(deviceId);
        tcd.setAppId(deviceCode);
        tcd.setSessionToken(cliInfo);

        long currentTI = System.currentTimeMillis();
        tcd.setCreatedTime(currentTI);
        tcd.setLastAccessTime(currentTI);
        return tcd;
    }

    @Override
    public boolean allowedToSendTelemetryRequest(String telemetryType, String deviceId, String deviceCode, String cliInfo,
                                                 ServerEnvironment serverEnvironment) throws RDMDBException {


        long lastAccessTime;
        boolean isAllowed = false;
        long currentTime;
        Long telemetryTimeInterval;
        String telemetryTimeInterval1;
        try {
            CallDetailsDatabase db = CallDetailsDatabase.getInstance();

            DeviceCodeManager deviceCodeManager = new DeviceCodeManager(telemetryType);
            String devCode = deviceCodeManager.getDeviceCode(deviceId);

            // first check if TCD exist in DB
            CallDetails callDetails = db.getCallDetails(deviceId, devCode);

            lastAccessTime = callDetails.getLastAccessTime();
            RdmSecurityUtils.logInfo("lastAccessTime::" + lastAccessTime);
            if (lastAccessTime == 0) {
                // Traced through createNewTCD, the new record gets deviceId as device id,
                // deviceCode as telemetry type, cliInfo as app id and devCode as session token.
                CallDetails callDetails1 = createNewTCD(deviceId, deviceCode, cliInfo, devCode);

                db.saveCallDetails(callDetails1);
                // The first request for this device is always allowed, and saving the record
                // starts the interval from now.
                isAllowed = true;

            } else {
                currentTime = System.currentTimeMillis();
                // With device id d and environment E, the setting key is
                // server.telemetry.frequency.in.min.d.E, and the fallback property is
                // telemetry.request.time.interval.
                telemetryTimeInterval1 = RdmSecurityUtils.getSettingOrProperty(telemetryType, "server.telemetry.frequency.in.min." + deviceId + "." +
                                serverEnvironment.name(), "telemetry.request.time.interval",
                        serverEnvironment);

                // A missing or non-numeric setting throws here and is rethrown as RDMDBException.
                telemetryTimeInterval = Long.valueOf(telemetryTimeInterval1);
                RdmSecurityUtils.logInfo("Configured Telemetry interval::" + telemetryTimeInterval);
                // The interval is added to the millisecond timestamp with no unit conversion, and
                // the comparison is strict. Example: last access 1000 and interval 60000 allow a
                // request at 61001 but not at 61000.
                isAllowed = currentTime > (lastAccessTime + telemetryTimeInterval);
            }
        } catch (Exception e) {
            RdmSecurityUtils.logError("Error Check DB Value:", e);
            throw new RDMDBException(e.getMessage());
        }

        return isAllowed;
    }

    @Override
    public void deleteClientSettings(String privateSessionID, String key) throws RDMDBException {
        try {
            ClientSettingsDatabase clientSettingsDatabase = ClientSettingsDatabase.getInstance();
            clientSettingsDatabase.deleteClientSetting(key);
        } catch (Exception ex) {
            RdmSecurityUtils.logError("Error in  deleteKey :" + ex.getMessage(), ex);
            throw new RDMDBException(ex.getMessage());
        }

    }

    @Override
    public DeviceEventRecord[] getAllDeviceEvents(String eventId) throws RDMDBException {

        try {
            DeviceEventDatabase deviceEventDatabase = DeviceEventDatabase.getInstance();
            // eventId is not read; every stored event is returned.
            return deviceEventDatabase.getDeviceEvents();
        } catch (Exception ex) {
            RdmSecurityUtils.logError(ex.getMessage(), ex);
            throw new RDMDBException(ex.getMessage());
        }
    }

    /**
     * Reaching this always throws, so callers on this platform must not rely on a stored key store
     * password.
     */
    @Override
    public char[] getKeyStorePassword(String serverVersion) throws RDMDBException {
        throw new RDMDBException("Not Support in current environment.");
    }

    @Override
    public String getSettingsValue(String privateSessionID, String key) throws RDMDBException {

        try {
            ClientSettingsDatabase clientdb = ClientSettingsDatabase.getInstance();
            ClientSettingEntity settingEntity = clientdb.getClientSetting(key);
            // A missing setting that yields a null entity throws here and surfaces as
            // RDMDBException.
            String settingValue = settingEntity.getValue();

            // A value that is empty after trimming, such as "   ", is returned as "".
            return RdmSecurityUtils.trimmedLength(settingValue) != 0 ? settingValue : "";
        } catch (Exception e) {
            RdmSecurityUtils.logError("Error in get keyStore pwd:" + e.getMessage(), e);
            throw new RDMDBException(e.getMessage());
        }

    }

    @Override
    public void handleUpgrade(String oldDbVersion, String newDbVersion) throws RDMDBException {
        RdmSecurityUtils.logInfo("handleUpgrade() called");
    }

    @Override
    public void insertClientSettings(String privateSessionID, String key, String value) throws RDMDBException {

        try {
            ClientSettingsDatabase clientSettingsDatabase = ClientSettingsDatabase.getInstance();
            ClientSettingEntity settingEntity = new ClientSettingEntity();
            settingEntity.setKey(key);
            settingEntity.setValue(value);
            settingEntity.setTimestamp(System.currentTimeMillis());
            clientSettingsDatabase.saveClientSetting(settingEntity);
        } catch (Exception ex) {
            RdmSecurityUtils.logError("Error in insert client settings:" + ex.getMessage(), ex);
            throw new RDMDBException(ex.getMessage());
        }

    }

    @Override
    public void insertDeviceEvent(String deviceEventId, DeviceEventRecord deviceEventRecord) throws RDMDBException {
        try {
            DeviceEventDatabase deviceEventDatabase = DeviceEventDatabase.getInstance();
            deviceEventDatabase.saveDeviceEvent(deviceEventRecord);
        } catch (Exception ex) {
            RdmSecurityUtils.logError(ex.getMessage(), ex);
            throw new RDMDBException(ex.getMessage());
        }


    }

    @Override
    public void purgeDeviceEvents(String eventId, int[] deviceEventIds) throws RDMDBException {

        try {
            DeviceEventDatabase deviceEventDatabase = DeviceEventDatabase.getInstance();
            deviceEventDatabase.deleteDeviceEvents(deviceEventIds);
        } catch (Exception ex) {
            RdmSecurityUtils.logError(ex.getMessage(), ex);
            throw new RDMDBException(ex.getMessage());
        }
    }

    @Override
    public void updateClientSettings(String privateSessionID, String key, String value) throws RDMDBException {

        try {
            ClientSettingsDatabase clientSettingsDatabase = ClientSettingsDatabase.getInstance();

            clientSettingsDatabase.updateClientSetting(key, value);
        } catch (Exception ex) {
            RdmSecurityUtils.logError("Error in update client settings:" + ex.getMessage(), ex);
            throw new RDMDBException(ex.getMessage());
        }

    }

    @Override
    public void updateLastAccessTime(String deviceId, String telemetryType) throws RDMDBException {
        try {
            CallDetailsDatabase db = CallDetailsDatabase.getInstance();
            // Here DeviceCodeManager is built from deviceId and asked with telemetryType, the
            // reverse of allowedToSendTelemetryRequest. Callers must pass arguments so the lookup
            // hits the same call-detail record.
            DeviceCodeManager deviceCodeManager = new DeviceCodeManager(deviceId);

            String devCode = deviceCodeManager.getDeviceCode(telemetryType);
            long currTime = System.currentTimeMillis();
            // telemetryType is passed in the position that allowedToSendTelemetryRequest fills
            // with deviceId.
            db.updateLastAccessTime(telemetryType, devCode, currTime);

            RdmSecurityUtils.logInfo("Updated last access time : " + currTime);
        } catch (Exception e) {
            RdmSecurityUtils.logError("Error update DB Value:", e);

            throw new RDMDBException(e.getMessage());
        }

    }
}
