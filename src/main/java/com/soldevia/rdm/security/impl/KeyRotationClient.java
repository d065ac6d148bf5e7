/*
 * Builds, signs and sends device key rotation requests, then parses the server's reply.
 * sendKeyRotationRequest POSTs the device key data and updateDeviceKey PUTs a signed status under
 * the transaction id; both serialize through buildKeyRotationJson, pick debug logging per device
 * serial, and configure the shared ApiClient with timeout, client id and auth token just before
 * sending. setServerEnvironment has to be called before either send, since both read the
 * environment's name and pass it to property lookups. The payload methods concatenate fields with
 * no separators in a fixed order, and that string is what gets signed or checked.
 */
package com.soldevia.rdm.security.impl;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.soldevia.rdm.security.core.ComponentFactory;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.models.KeyRotationRequestParams;
import com.soldevia.rdm.security.models.RegisterDeviceData;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class KeyRotationClient {

  static {
    // Registers the bundled security provider.
    Security.addProvider(new BouncyCastleProvider());
  }

  CryptoHelper cryptoHelper;
  /**
   * One ApiClient is reused for every request; its timeout, id and version are reset on each send,
   * so setters called between sends take effect on the next one.
   */
  ApiClient transport = null;

  private String appId = null;
  private int timeout;
  private String clientId;
  private String authToken;
  /**
   * Left null until setServerEnvironment; the send methods call name() on it and would throw if it
   * is unset.
   */
  private ServerEnvironment serverEnvironment;


  protected KeyRotationClient(String appId) {
    cryptoHelper = new CryptoHelper();
    this.appId = appId;
    transport = new ApiClient(appId);
  }

  /**
   * Sets serverEnvironment in instance.
   *
   * @param serverEnvironment enum env
   */
  protected void setServerEnvironment(ServerEnvironment serverEnvironment) {
    this.serverEnvironment = serverEnvironment;
  }

  public void setAuthToken(String authToken) {
    this.authToken = authToken;
  }

  /**
   * Verifies signature.
   */
  public boolean verifySignature(String data, String signature)
      throws RDMException {
    try {
      // Checks the signature against appId and the current environment; any RDMException from the
      // helper is wrapped in a new one.
      return cryptoHelper.verifySignature(appId, data, signature,
          serverEnvironment);
    } catch (RDMException e) {
      throw new RDMException(e);
    }
  }

  /**
   * Signs provided data with the given private key.
   */
  public byte[] signData(PrivateKey instance, String shortPayload)
      throws RDMException {
    try {
      // Delegates to the helper's signSha256; the caller owns the key, and updateDeviceKey passes
      // the string from registerSignPayload.
      return cryptoHelper.signSha256(instance, shortPayload);
    } catch (RDMException e) {
      throw new RDMException(e);
    }
  }

  /**
   * Sets value of timeout.
   *
   * @param timeout the timeout to set
   */
  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  /**
   * Sets client id.
   */
  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  /**
   * Construct KeyRotationDataPayload string from KeyRotationData object.
   *
   * @param registerDeviceData instance of RegisterDeviceData
   * @param keyGenType String
   * @param keyId String
   * @param keyRotationRequestParams req parameters
   * @return String
   * @throws RDMException RDMException
   */
  private String buildKeyRotationJson(RegisterDeviceData registerDeviceData,
      String keyGenType, String keyId, KeyRotationRequestParams keyRotationRequestParams)
      throws RDMException {
    // The key generation type is always written as "clientSide", and a null compliance level is
    // sent as "L0".
    KeyRotationData keyRotationData = new KeyRotationData();
    keyRotationData.setDeviceKeyData(registerDeviceData);
    keyRotationData.setKeyGenType("clientSide");
    keyRotationData.setTenantPublicKeyId(keyId);
    keyRotationData.setHostId(keyRotationRequestParams.getHostId());
    keyRotationData.setRdServiceVersion(keyRotationRequestParams.getRdServiceVersion());
    keyRotationData.setSafetyNetResponse(keyRotationRequestParams.getSafetyNetResponse());
    keyRotationData.setSafetyNetErrorCode(keyRotationRequestParams.getSafetyNetErrorCode());
    keyRotationData.setSafetyNetErrorMessage(keyRotationRequestParams.getSafetyNetErrorMessage());
    keyRotationData.setComplianceLevel(
        keyRotationRequestParams.getComplianceLevel() != null ? keyRotationRequestParams
            .getComplianceLevel() : "L0");
    ObjectMapper mapper = null;
    try {
      mapper = new ObjectMapper();
      // NON_NULL drops unset fields from the JSON instead of writing them as null.
      mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
      mapper.configure(
          DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
      return mapper.writeValueAsString(keyRotationData);
    } catch (JsonProcessingException jsonException) {
      throw new RDMException(jsonException);
    }
  }

  /**
   * Returns TokenRotationServerResponse object after sending Device Key ROtation request to server.
   *
   * @param keyRotationUrl String
   * @param registerDeviceData RegisterDeviceData
   * @param keyRotationRequestParams KeyRotationRequestParams
   * @return TokenRotationServerResponse object
   * @throws RDMException RDMException
   */
  protected TokenRotationServerResponse sendKeyRotationRequest(String keyRotationUrl,
      RegisterDeviceData registerDeviceData,
      KeyRotationRequestParams keyRotationRequestParams)
      throws RDMException {
    RdmSecurityUtils.logInfo("Device Key Rotation - Sending Key Rotation Request to Server.");
    // The tenant public key id is read for the current environment, e.g. "1571928657" under
    // PRODUCTION.
    String keyRotationData = buildKeyRotationJson(registerDeviceData, "clientSide",
        RdmSecurityUtils.getProperty("tenant.public.key.id", serverEnvironment), keyRotationRequestParams);
    ObjectMapper mapper = new ObjectMapper();
    String serialNo = registerDeviceData.getSerialNo();
    // Per-device switch name, e.g. serial "SN1" under STAGING gives
    // "enable.debug.logs.SN1.STAGING"; the general "enable.debug.logs" name is passed along with
    // it.
    String enableDebbugLogs = "enable.debug.logs." + serialNo + "." + serverEnvironment.name();
    // parseBoolean yields false for null or anything but "true" in any case, so logging of request
    // and response bodies stays off unless a setting says otherwise.
    boolean isDebugEnabled = Boolean.parseBoolean(
        RdmSecurityUtils.getSettingOrProperty(appId, enableDebbugLogs, "enable.debug.logs",
            serverEnvironment));
    mapper.configure(
        DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    RdmSecurityUtils.logMessage("Device Key Rotation - Post request data:" + keyRotationData, isDebugEnabled);
    // The client id goes to the RDS id and the auth token to the RDS version header fields on the
    // transport, set before the send.
    transport.setReadTimeout(timeout);
    transport.setRdsId(clientId);
    transport.setRdsVersion(authToken);
    String serverResponse = transport
        .sendPost(keyRotationUrl, keyRotationData, "POST", serverEnvironment, registerDeviceData.getDeviceCode());
    RdmSecurityUtils.logMessage("Device Key Rotation - Post request server response:" + serverResponse,
        isDebugEnabled);
    // JsonParseException and JsonMappingException are subclasses of IOException, so they must be
    // caught first; all three are wrapped the same way.
    try {
      return mapper.readValue(serverResponse, TokenRotationServerResponse.class);
    } catch (JsonParseException parseException) {
      throw new RDMException(parseException);
    } catch (JsonMappingException mappingException) {
      throw new RDMException(mappingException);
    } catch (IOException ioException) {
      throw new RDMException(ioException);
    }
  }

  /**
   * Sends server request to update the device key.
   */
  public TokenRotationServerResponse updateDeviceKey(String url,
      RSAPrivateKey privInstance, String txnId, KeyRotationRequestParams requestParams,
      String deviceCode)
      throws RDMException {
    RdmSecurityUtils.logInfo("Device Key Rotation - Sending update(PUT) new key request.");
    // One timestamp is used both in the signed string and in the body, so the two agree.
    long timestamp = System.currentTimeMillis();
    RegisterDeviceData data = new RegisterDeviceData();
    data.setModelId(requestParams.getModelId());
    data.setDeviceCode(deviceCode);
    data.setTimestamp(timestamp);
    data.setTxnId(txnId);
    data.setStatus("success");
    // An empty error message adds nothing to the signed string; with model "M1", device "D2",
    // timestamp 1000 and txn "T3" it is "M1D21000T3success".
    data.setErrorMessage("");
    byte[] sign = signData(privInstance, registerSignPayload(data));
    // The signature is Base64 encoded and set on the data before buildKeyRotationJson runs, so it
    // goes out inside the JSON body.
    data.setSignature(new String(org.bouncycastle.util.encoders.Base64.encode(sign)));
    String keyRotationData = buildKeyRotationJson(data, "clientSide",
        RdmSecurityUtils.getProperty("tenant.public.key.id", serverEnvironment),
        requestParams);

    ObjectMapper mapper = new ObjectMapper();
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    // Serial comes from the request params here, not from the device data as in
    // sendKeyRotationRequest.
    String serialNo = requestParams.getSerialNo();
    String enableDebbugLogs = "enable.debug.logs." + serialNo + "." + serverEnvironment.name();
    boolean isDebugEnabled = Boolean.parseBoolean(
        RdmSecurityUtils.getSettingOrProperty(appId, enableDebbugLogs, "enable.debug.logs",
            serverEnvironment));
    RdmSecurityUtils.logMessage("Device Key Rotation - PUT request data:" + keyRotationData, isDebugEnabled);
    transport.setReadTimeout(timeout);
    transport.setRdsId(clientId);
    transport.setRdsVersion(authToken);
    // The transaction id is appended as a path segment, e.g. url ".../rotate" and txn "T3" give
    // ".../rotate/T3", sent with method PUT.
    String serverResponse = transport.sendPost(url + "/" + txnId, keyRotationData, "PUT",
        serverEnvironment,
        deviceCode);
    RdmSecurityUtils.logMessage("Device Key Rotation - PUT request server response:" + serverResponse, isDebugEnabled);
    try {
      return mapper.readValue(serverResponse, TokenRotationServerResponse.class);
    } catch (JsonParseException parseException) {
      throw new RDMException(parseException);
    } catch (JsonMappingException mappingException) {
      throw new RDMException(mappingException);
    } catch (IOException ioException) {
      throw new RDMException(ioException);
    }
  }

  protected RegisterDeviceData buildRegisterData(KeyRotationRequestParams requestParams,
      RSAPublicKey instance, long timestamp, String deviceCode) {
    // Modulus and exponent are converted to strings once and stored on the data, which
    // registerDataPayload then concatenates.
    String modulas =
        RdmSecurityUtils.bigIntegerToString(instance.getModulus());
    String exponent =
        RdmSecurityUtils.bigIntegerToString(instance.getPublicExponent());
    RegisterDeviceData data = new RegisterDeviceData();
    data.setModelId(requestParams.getModelId());
    data.setDeviceCode(deviceCode);
    data.setNewDeviceKeyModulas(modulas);
    data.setNewDeviceKeyPublicExponent(exponent);
    data.setTimestamp(timestamp);
    return data;
  }

  /**
   * Constructs Device Key Rotation sign Payload.
   *
   * @param registerData RegisterDeviceData
   * @return String
   */
  protected String responseSignPayload(TRDeviceResponseData
      registerData) {
    // Required fields are concatenated as they are, so a null one shows as "null"; the five
    // trailing optional fields turn null into "", so their absence adds nothing to the string.
    return registerData.getTxnId()
        + registerData.getStatus()
        + registerData.getUidaiKeyModulas()
        + registerData.getUidaiKeyPublicExponent()
        + registerData.getUidaiCI()
        + registerData.getSignedDeviceCert()
        + registerData.getDeviceCode()
        + registerData.getTimestamp()
        + (registerData.getNonce() != null ? registerData.getNonce() : "")
        + (registerData.getUidaiPreProdCI() != null ? registerData.getUidaiPreProdCI() : "")
        + (registerData.getUidaiPreProdKeyModulas() != null ? registerData
        .getUidaiPreProdKeyModulas() : "")
        + (registerData.getUidaiPreProdKeyPublicExponent() != null
        ? registerData.getUidaiPreProdKeyPublicExponent() : "");
  }

  /**
   * Returns register data payload.
   *
   * @param registerData instance of RegisterDeviceData
   * @return String
   */
  protected String registerDataPayload(RegisterDeviceData registerData) {
    // Field order here sets the signed bytes: model, device code, timestamp, modulus, exponent,
    // with no separators, e.g. "M1" "D2" 1000 "ab" "3" gives "M1D21000ab3".
    return registerData.getModelId()
        + registerData.getDeviceCode()
        + registerData.getTimestamp()
        + registerData.getNewDeviceKeyModulas()
        + registerData.getNewDeviceKeyPublicExponent();
  }

  /**
   * Constructs Device Key Rotation 'short' payload.
   *
   * @param registerData RegisterDeviceData
   * @return String
   */
  protected String responseShortPayload(TRDeviceResponseData
      registerData) {
    // Order is model, device code, timestamp, status, txn id, unlike registerSignPayload, which
    // puts txn id before status.
    return registerData.getModelId()
        + registerData.getDeviceCode()
        + registerData.getTimestamp()
        + registerData.getStatus()
        + registerData.getTxnId();
  }

  /**
   * Returns concatenated data payload in String format to calculate the
   * signature.
   */
  public String registerSignPayload(RegisterDeviceData data) {
    return data.getModelId()
        + data.getDeviceCode()
        + data.getTimestamp()
        + data.getTxnId()
        + data.getStatus()
        + data.getErrorMessage();
  }

  /**
   * Returns PrivateKey read from the provided private key file.
   *
   * @param privateKeyFilePath String
   * @param aadhaar String
   * @return PrivateKey
   * @throws RDMException RDMException
   */
  protected PrivateKey readPrivateKey(String privateKeyFilePath, String aadhaar)
      throws RDMException {
    try {
      // Loads through the key store returned by ComponentFactory; any exception is wrapped in an
      // RDMException carrying the message "Read private key exception.".
      return ComponentFactory.getKeyStore().loadPrivateKey(privateKeyFilePath, aadhaar);
    } catch (Exception exception) {
      throw new RDMException("Read private key exception.", exception);
    }
  }
}
