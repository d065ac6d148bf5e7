/*
 * Turns encrypted setting values back into text and answers two questions about setting names:
 * whether one is in a fixed sensitive list, and how its value is normalized. Encrypted values take
 * one of two paths: a hex string handed to DeviceCodeManager, or a Base64 payload whose key is
 * first unwrapped from a key store before GCM decryption.
 */
package com.soldevia.rdm.security.core.settings;

import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.impl.CryptoHelper;
import com.soldevia.rdm.security.impl.DeviceCodeManager;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;

import org.bouncycastle.util.encoders.Base64;

import java.util.ArrayList;
import java.util.List;

public class SettingsCrypto {

  /**
   * Filled once by the static block; isSensitiveKey matches names exactly, case included, unlike
   * normalizeSettingValue.
   */
  private static final List<String> sensitiveKeys = new ArrayList<>();

  private CryptoHelper cipher = new CryptoHelper();

  static {
    sensitiveKeys.add("mtom.authentication.secret");
    sensitiveKeys.add("mtom.authentication.hash");
    sensitiveKeys.add("tenant.public.key.id");
    sensitiveKeys.add("device.public.key");
  }

  public String decrypt(String encryptedHexString, String fileName) throws RDMException {
    return new DeviceCodeManager(encryptedHexString).getDeviceCode(fileName);
  }

  public String decryptWithTimestamp(
      String data,
      String key,
      String timestamp,
      String certificateAlias,
      String keyStorePassword)
      throws RDMException {
    byte[] encodedEncKeyBytes = Base64.decode(key);
    byte[] encKeyBytes =
        cipher.decryptWithKeyStore(encodedEncKeyBytes, keyStorePassword, certificateAlias);

    byte[] encodedDataBytes = Base64.decode(data);

    // Long.valueOf throws NumberFormatException on a non-numeric timestamp, an unchecked exception
    // rather than RDMException.
    String dataHexString = RdmSecurityUtils.formatTimestamp(Long.valueOf(timestamp));
    byte[] decryptedDataBytes = cipher.decryptGcm(encodedDataBytes, encKeyBytes, dataHexString);
    return new String(decryptedDataBytes);
  }


  public boolean isSensitiveKey(String key) {
    return sensitiveKeys.contains(key);
  }

  /**
   * Converts the telemetry frequency from minutes to milliseconds; other values are returned
   * unchanged.
   * @param key setting to normalize
   * @param value value of the setting (will change if needed)
   * @return value normalized
   */
  public String normalizeSettingValue(String key, String value) {
    if(!key.equalsIgnoreCase("server.telemetry.frequency.in.min"))
      return value;

    // For example "5" gives 5*60*1000 = 300000; a non-numeric value throws NumberFormatException.
    long normalizedValue = Long.valueOf(value)*60*1000;
    return Long.toString(normalizedValue);

  }

}
