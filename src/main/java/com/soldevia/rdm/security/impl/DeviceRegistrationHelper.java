/*
 * Prepares the device registration exchange with the server and keeps per-app settings. A caller
 * sets the environment and may call isOtpRequired, which also stores the server's SafetyNet nonce.
 * It then builds the registration JSON with buildRegistrationData, encrypts it with encodeData and
 * posts it with registerDevice through the ApiClient. The setting setters share one insert, skip
 * or update pattern over SettingsStore, keyed by the app context. applyUpgrade runs the database,
 * key store and device code steps in a fixed order.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.android.WhitelistedCallerApps;
import com.soldevia.rdm.security.core.ComponentFactory;
import com.soldevia.rdm.security.core.spi.RdmDatabase;
import com.soldevia.rdm.security.exception.RDMDBException;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.models.DeviceRegistrationRequestParams;
import com.soldevia.rdm.security.models.OtpRequiredRequestParams;
import com.soldevia.rdm.security.models.OtpRequiredServerResponse;
import com.soldevia.rdm.security.models.RegisterDeviceData;
import com.soldevia.rdm.security.models.SafetyNetCheckResponse;
import com.soldevia.rdm.security.models.ServerRequestParams;
import com.soldevia.rdm.security.models.StatusResponse;
import com.soldevia.rdm.security.models.WhitelistedCallerAppDetail;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Builds and sends device registration requests and keeps the related settings
 * 
 *
 */
public class DeviceRegistrationHelper {

	/**
	 * One client per helper, bound to the context. registerDevice sets the RD service id and
	 * version on it during every call, and they stay set for later posts.
	 */
	ApiClient serverGateway;
	private ServerEnvironment environment;
	private String appContext;
	/**
	 * Static, so one nonce is shared by every instance; each successful isOtpRequired call
	 * overwrites it, and it stays null until the first one.
	 */
	private static String safetyNetNonce;

	private CryptoHelper cryptoHelper = new CryptoHelper();

	/**
	 * The environment is not set here; setEnvironment must be called before registerDevice or
	 * isOtpRequired, which dereference it.
	 */
	protected DeviceRegistrationHelper(String context) {
		appContext = context;
		serverGateway = new ApiClient(context);
	}


	/**
	 * Returns whatever the last isOtpRequired stored; a reply without a nonce sets it back to
	 * null.
	 */
	protected static String getSafetyNetNonce() {
		return safetyNetNonce;
	}

	private static void setSafetyNetNonce(String safetyNetNonce) {
		DeviceRegistrationHelper.safetyNetNonce = safetyNetNonce;
	}

	/**
	 * Serializes the request without null fields, posts it and maps the reply, ignoring reply
	 * fields RDServerResponse does not declare. JSON failures are rethrown as RDMException.
	 */
	protected RDServerResponse registerDevice(String url, String registerDeviceData, long timestamp, String encSessionKey, String customerCode, String rdServiceId, String rdServiceVersion, SafetyNetCheckResponse safetyNetResponse, String platform)
			throws RDMException {

		RdmSecurityUtils.logInfo("Device Registration - Sending request to Server for registration.");

		String jsonServerRequest = null;

		RDServerResponse serverResponse = null;

		ServerRequestParams requestMessage = new ServerRequestParams();
		requestMessage.setRegisterDeviceData(registerDeviceData);
		requestMessage.setTimestamp(timestamp);
		requestMessage.setEncSessionKey(encSessionKey);
		// The key generation type is always sent as clientSide.
		requestMessage.setKeyGenType("clientSide");
		// The key id is read per environment, so the environment has to be set before this line.
		requestMessage.setTenantPublicKeyId(RdmSecurityUtils.getProperty("tenant.public.key.id", environment));
		requestMessage.setRdServiceId(rdServiceId);
		requestMessage.setRdServiceVersion(rdServiceVersion);
		requestMessage.setPlatform(platform);

		// Set before sendPost so this request goes out with them; they remain on the shared
		// serverGateway afterwards.
		serverGateway.setRdsId(rdServiceId);
		serverGateway.setRdsVersion(rdServiceVersion);

		// Without a SafetyNet result these three fields stay null and NON_NULL leaves them out of
		// the JSON.
		if(safetyNetResponse != null) {
			requestMessage.setSafetyNetResponse(safetyNetResponse.getJwsResult());
			requestMessage.setSafetyNetErrorCode(safetyNetResponse.getErrorCode());
			requestMessage.setSafetyNetErrorMessage(safetyNetResponse.getErrorMessage());
		}

		try {
			// A new mapper per call; NON_NULL keeps unset request fields out of the JSON.
			ObjectMapper mapper = new ObjectMapper();
			mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			jsonServerRequest = mapper.writeValueAsString(requestMessage);
		} catch (JsonProcessingException e) {
			throw new RDMException(e);
		}

		// look up enable.debug.logs.%CUSTOMER-CODE%.%ENVIRONMENT%, falling back to the general setting enable.debug.logs
		String tempSettingName = "enable.debug.logs" + "." +customerCode + "." + environment.name();
		// parseBoolean treats anything but "true" in any letter case, including null, as false.
		boolean isDebugEnabled = Boolean.parseBoolean(RdmSecurityUtils.getSettingOrProperty(appContext,
				tempSettingName,
				"enable.debug.logs",
				environment));

		RdmSecurityUtils.logMessage("Device Registration - Request message:" + jsonServerRequest, isDebugEnabled);

		String serverResponseJson;
		serverResponseJson = (String) serverGateway.sendPost(url, jsonServerRequest, "POST",
				environment, null);

		RdmSecurityUtils.logMessage("Device Registration - Server Response message:" + serverResponseJson, isDebugEnabled);

		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			serverResponse = mapper.readValue(serverResponseJson, RDServerResponse.class);
		} catch (JsonParseException e) {
			throw new RDMException(e);
		} catch (JsonMappingException e) {
			throw new RDMException(e);
		} catch (IOException e) {
			throw new RDMException(e);
		}

		return serverResponse;
	}

	/**
	 * Encrypts with the server key for the environment set on this instance.
	 */
	protected String encodeData(byte[] registrationData) throws RDMException {

		return cryptoHelper.encryptWithServerKey(appContext, registrationData, environment);
	}

	/**
	 * The arguments map onto symmetricCrypt in order: securedData as the plain input, ivSpec as
	 * the AES key, secretKey as the timestamp, and isRawDataSource as prependTs.
	 */
	protected String decryptData(byte[] securedData, byte[] ivSpec, String secretKey,
			final boolean isRawDataSource) throws RDMException {
		return cryptoHelper.symmetricCrypt(securedData, ivSpec, secretKey, isRawDataSource);
	}

	protected void setEnvironment(ServerEnvironment environment) {
		this.environment = environment;

	}

	/**
	 * Rejects a blank key, inserts the key when none is stored, and updates it only when it
	 * differs. Values equal ignoring case are never written, so a change of letter case alone is
	 * not stored.
	 */
	protected void setSafetyNetApiKey(String safetyNetApiKey) throws RDMException {
		try {
			if (RdmSecurityUtils.trimmedLength(safetyNetApiKey) == 0) {
				throw new RDMException("SafetyNet API key should not be empty");
			}

			// A blank stored value counts as absent and goes through saveSetting, not
			// updateSetting. Example: stored abc and new ABC write nothing, while stored abc and
			// new abd update the setting.
			String safetyNetApiKeyDb = SettingsStore.loadSetting(appContext, "SAFETY_NET_API_KEY");
			if(RdmSecurityUtils.trimmedLength(safetyNetApiKeyDb) ==0) {
				SettingsStore.saveSetting(appContext, "SAFETY_NET_API_KEY", safetyNetApiKey);
				return;
			}

			if (safetyNetApiKey.equalsIgnoreCase(safetyNetApiKeyDb)) {
				return;
			} else {
				SettingsStore.updateSetting(appContext, "SAFETY_NET_API_KEY", safetyNetApiKey);

			}
		} catch (RDMDBException e) {
			// The database error is logged with its stack and rethrown carrying only its message,
			// without the cause.
			RdmSecurityUtils.logError(e.getMessage(), e);
			throw new RDMException(e.getMessage());
		}

	}

	/**
	 * Each key gets its own setting; key "1" is stored under "sensor_detail_key_1". Insert, skip
	 * and update follow the same rules as setSafetyNetApiKey.
	 */
	protected void setSensorDetail(String key, String sensorDetail) throws RDMException {

		try {
			if (RdmSecurityUtils.trimmedLength(sensorDetail) == 0) {
				throw new RDMException("sensorDetail should not be empty");
			}

			// Example: key 2 reads and writes sensor_detail_key_2, and a null key gives
			// sensor_detail_key_null.
			String sensorDetailDb = SettingsStore.loadSetting(appContext, "sensor_detail_key_" + key);
			if(RdmSecurityUtils.trimmedLength(sensorDetailDb) ==0) {
				SettingsStore.saveSetting(appContext, "sensor_detail_key_" + key, sensorDetail);
				return;
			}

			if (sensorDetail.equalsIgnoreCase(sensorDetailDb)) {
				return;
			} else {
				SettingsStore.updateSetting(appContext, "sensor_detail_key_" + key, sensorDetail);

			}
		} catch (RDMDBException e) {
			RdmSecurityUtils.logError(e.getMessage(), e);
			throw new RDMException(e.getMessage());
		}

	}

	protected boolean isOtpRequired(OtpRequiredRequestParams tokenRequisiteParams) throws RDMException {

		// This writes "L0" into the caller's object, so the caller sees the default afterwards.
		if (RdmSecurityUtils.trimmedLength(tokenRequisiteParams.getComplianceLevel()) == 0) {
			tokenRequisiteParams.setComplianceLevel("L0");
		}

		String jsonServerRequest;

		/*
		 * Sends the token requisite request to the server and parses its answer as
		 * true or false: true if a one-time token is required, false if not. A missing
		 * answer or a failed exchange counts as true.
		 */

		try {

			ObjectMapper objMapper = new ObjectMapper();
			objMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			objMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			// Serialized after the default is applied, so a blank level goes out as L0.
			jsonServerRequest = objMapper.writeValueAsString(tokenRequisiteParams);

			String tokenRequisiteUrl = RdmSecurityUtils.getProperty("rdm.token.requisite.url", environment);
			String jsonServerResponse = (String) serverGateway.sendPost(tokenRequisiteUrl, jsonServerRequest,
					"POST", environment, null);

			// The same mapper reads the reply, so reply fields OtpRequiredServerResponse does not
			// declare are ignored.
			OtpRequiredServerResponse isTokenRequiredServerResponse = objMapper.readValue(jsonServerResponse,
					OtpRequiredServerResponse.class);

			String isTokenRequiredText = isTokenRequiredServerResponse.getIsTokenRequired();

			// keep the SafetyNet nonce from the server response
			setSafetyNetNonce(isTokenRequiredServerResponse.getSafetyNetNonce());

			// The nonce is already stored at this point, so even a reply with no token decision
			// replaces it.
			if (RdmSecurityUtils.trimmedLength(isTokenRequiredText) == 0) {
				return true;
			}

			RdmSecurityUtils.logInfo("Is OTP required response from Server is :" + isTokenRequiredText);

			// Only "true" in any letter case gives true; any other non-blank text gives false.
			return Boolean.valueOf(isTokenRequiredText);

		} catch (JsonProcessingException jpEx) {

			// JsonProcessingException extends IOException, so it has to be caught first. Both
			// paths log at info level and return true, the same answer a blank reply gets.
			RdmSecurityUtils.logInfo("Error in isOtpRequired forming Json String." + jpEx.getMessage());

			return true;

		} catch (IOException ioEx) {

			RdmSecurityUtils.logInfo("Error in isOtpRequired forming IOException String." + ioEx.getMessage());

			return true;

		}

	}

	/**
	 * Returns the registration JSON as UTF-8 bytes, without null fields, ready for encodeData.
	 */
	protected byte[] buildRegistrationData(DeviceRegistrationRequestParams registerRequestParams,
			String modulus, String exponent, long timestamp) throws RDMException {

		// The plain payload that encodeData later encrypts; the device public key travels as the
		// modulus and exponent strings exactly as the caller passed them.
		RegisterDeviceData registerDeviceData = new RegisterDeviceData();
		registerDeviceData.setSerialNo(registerRequestParams.getSerialNo());
		registerDeviceData.setIdHash(registerRequestParams.getIdHash());
		registerDeviceData.setModelId(registerRequestParams.getModelId());
		registerDeviceData.setOneTimeToken(registerRequestParams.getOtp());
		registerDeviceData.setDeviceKeyModulas(modulus);
		registerDeviceData.setDeviceKeyPublicExponent(exponent);
		registerDeviceData.setTimestamp(timestamp);
		registerDeviceData.setHostId(registerRequestParams.getHostId());

		String complianceLevel = registerRequestParams.getComplianceLevel();
		// Only null is defaulted; an empty or blank level is sent as it is, unlike isOtpRequired,
		// which also defaults blank values.
		if (complianceLevel == null) {
			complianceLevel = "L0";
		}

		registerDeviceData.setComplianceLevel(complianceLevel);

		try {
			ObjectMapper objectMapper = new ObjectMapper();
			objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			String deviceKeyDataJson = objectMapper.writeValueAsString(registerDeviceData);
			// UTF-8 is a charset every Java platform must support, so the
			// UnsupportedEncodingException branch does not occur in practice.
			return deviceKeyDataJson.getBytes("UTF-8");

		} catch (JsonProcessingException e) {
			throw new RDMException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RDMException(e);
		}

	}

	/**
	 * Returns raw bytes, unlike decryptData, which returns text.
	 */
	protected byte[] decryptRaw(byte[] securedData, byte[] ivSpec, String secretKey) throws RDMException {

		return cryptoHelper.decryptGcm(securedData, ivSpec, secretKey);

	}

	protected StatusResponse parseStatusResponse(byte[] securedData) throws RDMException {

		StatusResponse serverResponse = null;
		// Decodes with the platform default charset, not the UTF-8 used by buildRegistrationData.
		String jsonText = new String(securedData);

		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			// Fields in the decrypted JSON that StatusResponse does not declare are ignored.
			serverResponse = mapper.readValue(jsonText, StatusResponse.class);

			// A device code marks success whatever status the server sent; without one the
			// received status is kept.
			if (serverResponse.getDeviceCode() != null) {
				serverResponse.setStatus("success");
			}

		} catch (JsonParseException e) {
			throw new RDMException(e);
		} catch (JsonMappingException e) {
			throw new RDMException(e);
		} catch (IOException e) {
			throw new RDMException(e);
		}

		return serverResponse;
	}

	/**
	 * Same insert, skip and update rules as setSafetyNetApiKey, under the RD_SERVICE_ID setting.
	 */
	protected void setRdServiceId(String rdServiceId) throws RDMException {
		try {
			if (RdmSecurityUtils.trimmedLength(rdServiceId) == 0) {
				throw new RDMException("rdServiceId should not be empty");
			}

			String rdServiceIdDb = SettingsStore.loadSetting(appContext, "RD_SERVICE_ID");
			if(RdmSecurityUtils.trimmedLength(rdServiceIdDb) ==0) {
				SettingsStore.saveSetting(appContext, "RD_SERVICE_ID", rdServiceId);
				return;
			}

			// Example: stored ABC.1 and new abc.1 write nothing, while new ABC.2 replaces it.
			if (rdServiceId.equalsIgnoreCase(rdServiceIdDb)) {
				return;
			} else {
				SettingsStore.updateSetting(appContext, "RD_SERVICE_ID", rdServiceId);

			}
		} catch (RDMDBException e) {
			RdmSecurityUtils.logError(e.getMessage(), e);
			throw new RDMException(e.getMessage());
		}

	}

	/**
	 * setPlatform for the manager's start: with no platform given, the one this code runs on.
	 * Returns the platform set.
	 */
	protected String initPlatform(String platform) throws RDMException {
		// Example: a blank platform stores and returns what RdmSecurityUtils.getPlatform reports,
		// while X stores and returns X, both through setPlatform's rules.
		String initialPlatform = RdmSecurityUtils.trimmedLength(platform) == 0 ? RdmSecurityUtils.getPlatform() : platform;
		setPlatform(initialPlatform);
		return initialPlatform;
	}

	/**
	 * Same insert, skip and update rules as setSafetyNetApiKey, under the PLATFORM setting.
	 */
	protected void setPlatform(String platform) throws RDMException {
		try {
			if (RdmSecurityUtils.trimmedLength(platform) == 0) {
				throw new RDMException("platform should not be empty");
			}

			String platformDb = SettingsStore.loadSetting(appContext, "PLATFORM");
			if(RdmSecurityUtils.trimmedLength(platformDb) ==0) {
				SettingsStore.saveSetting(appContext, "PLATFORM", platform);
				return;
			}

			if (platform.equalsIgnoreCase(platformDb)) {
				return;
			} else {
				SettingsStore.updateSetting(appContext, "PLATFORM", platform);

			}
		} catch (RDMDBException e) {
			RdmSecurityUtils.logError(e.getMessage(), e);
			throw new RDMException(e.getMessage());
		}

	}

	/**
	 * The database is upgraded first; if that fails, the key store and device codes are left
	 * untouched. The key store is upgraded before the device codes are migrated.
	 */
	protected void applyUpgrade(String versionName) throws RDMException {

		RdmDatabase db = ComponentFactory.getDbHandler();

		try {
			db.handleUpgrade(appContext, versionName);
		} catch (RDMDBException e) {
			RdmSecurityUtils.logError(e.getMessage(), e);
			// Unlike the setters, this keeps the database error as the cause.
			throw new RDMException(e);
		}

		// The key store step is a deleteKeyPair call for this context and version. It has no try
		// here, so whatever it throws reaches the caller unchanged.
		ComponentFactory.getKeyStore().deleteKeyPair(appContext, versionName);

		DeviceCodeManager deviceCodeManager = new DeviceCodeManager(appContext);
		// Runs last, so a failure here leaves the database and key store steps already done.
		deviceCodeManager.migrateDeviceCodes();

	}

	protected List<WhitelistedCallerAppDetail> getWhitelistedCallerApps(String clientId) throws RDMException {

		// A new WhitelistedCallerApps for each call, bound to the app context.
		return new WhitelistedCallerApps(appContext).getWhitelistedCallerApps(clientId);

	}

}
