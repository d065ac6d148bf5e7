package com.soldevia.rdm.security.core.spi;

import com.soldevia.rdm.security.core.data.entity.DeviceEventRecord;
import com.soldevia.rdm.security.exception.RDMDBException;
import com.soldevia.rdm.security.impl.ServerEnvironment;

/**
 * Every method reports storage failures as RDMDBException. That is a SQLException, not an
 * RDMException, so callers must catch it separately, as KeyStoreManager.getKeyStorePassword does.
 */
public interface RdmDatabase {
  void handleUpgrade(String from, String to) throws RDMDBException;

  /* **************************/
  /*   Encryption Key methods */
  /* **************************/
  /**
   * @param deviceCode deviceCode
   * @return password of the key store used for the device
   * @throws RDMDBException
   */
  char[] getKeyStorePassword(String deviceCode) throws RDMDBException;

  /* ********************************* */
  /* CLIENT SETTINGS */
  /* ********************************* */
  void updateClientSettings(String settingsName, String modifiedTime, String settingsValue)
          throws RDMDBException;

  void insertClientSettings(String settingsName, String modifiedTime, String settingsValue)
          throws RDMDBException;

  /**
   * Settings are addressed by their name together with modifiedTime, here and in getSettingsValue.
   */
  void deleteClientSettings(String settingsName, String modifiedTime) throws RDMDBException;

  String getSettingsValue(String settingsName, String modifiedTime) throws RDMDBException;

  /* ********************************* */
  /* LAST ACCESS TIME */
  /* ********************************* */
  void updateLastAccessTime(String tag, String accessTime) throws RDMDBException;

  /* ********************************* */
  /* DEVICE EVENT STORE */
  /* ********************************* */
  DeviceEventRecord[] getAllDeviceEvents(String eventName) throws RDMDBException;

  void insertDeviceEvent(String eventName, DeviceEventRecord deviceEventRecord)
          throws RDMDBException;

  void purgeDeviceEvents(String eventName, int[] eventsToDelete) throws RDMDBException;

  /**
   * Answers whether a telemetry request may go out for this device, priority, signature, client
   * version and environment.
   */
  boolean allowedToSendTelemetryRequest(String deviceCode,
                                               String priority,
                                               String signature,
                                               String clientVersion,
                                               ServerEnvironment environment) throws RDMDBException;
}
