/*
 * Gives RdmDatabase operations on stores opened per dbPath: client key/value settings, device
 * event records and a telemetry call log. Each method gets the store for the given path, does one
 * operation and turns any exception into RDMDBException. Telemetry throttling is split over two
 * methods: allowedToSendTelemetryRequest reads the last call for a telemetry type and its hashed
 * device code, and updateLastAccessTime stamps that same entry with the current time. The
 * key-store password is created on first request and saved as a setting. handleUpgrade switches a
 * Derby database without authentication to built-in authentication, then shuts down and reloads
 * the embedded engine.
 */
package com.soldevia.rdm.security.core.fallback;

import com.soldevia.rdm.security.core.spi.RdmDatabase;
import com.soldevia.rdm.security.core.database.CallLogDatabase;
import com.soldevia.rdm.security.core.storage.database.ClientSettingsDatabase;
import com.soldevia.rdm.security.core.storage.database.DeviceEventDatabase;
import com.soldevia.rdm.security.core.database.model.CallDetails;
import com.soldevia.rdm.security.core.data.entity.ClientSettingEntity;
import com.soldevia.rdm.security.core.data.entity.DeviceEventRecord;
import com.soldevia.rdm.security.exception.RDMDBException;
import com.soldevia.rdm.security.impl.DeviceCodeManager;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.impl.ServerEnvironment;
import com.soldevia.rdm.security.models.DBCredential;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ClientSettingsStore implements RdmDatabase {

	/**
	 * Builds a call-log entry for a first request. telemetryName goes into the client id field,
	 * and the created and last-access times share one clock reading so the entry reads as just
	 * accessed.
	 */
	private CallDetails newAccessRecord(String telemetryType, String telemetryName, String deviceCode,
			String hashedKey) {
		CallDetails aCD = new CallDetails();
		aCD.setTelemetryType(telemetryType);
		aCD.setClientId(telemetryName);
		aCD.setDeviceCode(deviceCode);
		aCD.setHashedKey(hashedKey);
		long cTm = System.currentTimeMillis();
		aCD.setCreatedTime(cTm);
		aCD.setLastAccessTime(cTm);

		return aCD;
	}

	@Override
	public boolean allowedToSendTelemetryRequest(String dbPath, String telemetryType, String telemetryName,
			String deviceCode, ServerEnvironment serverEnv) throws RDMDBException {
		CallLogDatabase callLogDatabase;
		try {
			callLogDatabase = CallLogDatabase.getInstance(dbPath);
			DeviceCodeManager dcm = new DeviceCodeManager(dbPath);
			// updateLastAccessTime looks up the hashed key the same way, so both methods address
			// the same call-log entry.
			String hashedKey = dcm.getDeviceCode(telemetryType);
			long dbLastCallTime = callLogDatabase.getLastCallDetails(telemetryType, hashedKey).getLastAccessTime();
			RdmSecurityUtils.logInfo("lastAccessTime::" + dbLastCallTime);
			// A last access time of 0 means no earlier call: a new entry stamped now is inserted
			// and control falls through to return true, so the first request for a type is always
			// allowed.
			if (0 == dbLastCallTime) {
				callLogDatabase.insertRecord(newAccessRecord(telemetryType, telemetryName, deviceCode, hashedKey));
			} else {
				long currentTimeMillis = System.currentTimeMillis();
				// The setting name joins type and environment: type "X" in environment E gives
				// "server.telemetry.frequency.in.min.X.E", and the second name is passed to
				// getSettingOrProperty with it. A non-numeric value makes Long.valueOf throw,
				// which the catch turns into RDMDBException.
				long lastCallIntervalInMin = Long.valueOf(
						RdmSecurityUtils.getSettingOrProperty(dbPath,
								"server.telemetry.frequency.in.min." + telemetryType + "."
										+ serverEnv.name(),
								"telemetry.request.time.interval", serverEnv));
				RdmSecurityUtils.logInfo("Configured Telemetry interval::" + lastCallIntervalInMin);
				// The configured value is added as is to the stored millisecond time: with last
				// access 1000, value 5 and now 1006 the request is allowed, while now 1005 is
				// refused. The stored time is not changed here.
				return currentTimeMillis > (dbLastCallTime + lastCallIntervalInMin);
			}
		} catch (Exception e) {
			// Logged at info level, and only the message goes into the rethrown exception.
			RdmSecurityUtils.logInfo("Error in allowedToSendTelemetryRequest:" + e.getMessage());
			throw new RDMDBException(e.getMessage());
		}
		return true;
	}

	@Override
	public void deleteClientSettings(String dbPath, String key) throws RDMDBException {
		ClientSettingsDatabase database;
		try {
			database = ClientSettingsDatabase.getInstance(dbPath);
			database.deleteSetting(key);
		} catch (Exception e) {
			RdmSecurityUtils.logError("Error in delete key :" + e.getMessage(), e);
			throw new RDMDBException(e.getMessage());
		}

	}

	@Override
	public DeviceEventRecord[] getAllDeviceEvents(String dbPath) throws RDMDBException {
		try {
			DeviceEventDatabase deviceEventDatabase = DeviceEventDatabase.getInstance(dbPath);
			return deviceEventDatabase.getAllEvents();
		} catch (Exception e) {
			RdmSecurityUtils.logError("Error while getting deviceEvents:" + e.getMessage(), e);
			throw new RDMDBException(e.getMessage());
		}
	}

	@Override
	public char[] getKeyStorePassword(String dbPath) throws RDMDBException {

		try {
			ClientSettingsDatabase database = ClientSettingsDatabase.getInstance(dbPath);

			String ksPassword = database.getSetting("KEY_STORE_PWD");
			// An empty or blank stored password is replaced by a random 12-character one, saved
			// under the same key before it is returned, so later calls read that value instead of
			// making another.
			if (0 == RdmSecurityUtils.trimmedLength(ksPassword)) {
				RdmSecurityUtils.logInfo("KeyStore PS is not found in DB, so generating new random PS..");
				ksPassword = RdmSecurityUtils.randomString(12);
				insertClientSettings(dbPath, "KEY_STORE_PWD", ksPassword);
			}
			return ksPassword.toCharArray();
		} catch (Exception e) {
			RdmSecurityUtils.logError("Error in get keyStore pwd:" + e.getMessage(), e);
			throw new RDMDBException(e.getMessage());
		}
	}

	@Override
	public String getSettingsValue(String dbPath, String key) throws RDMDBException {
		try {

			ClientSettingsDatabase database = ClientSettingsDatabase.getInstance(dbPath);

			String value = database.getSetting(key);
			// Any stored value for which trimmedLength is 0 comes back as "", so callers get an
			// empty string for missing or blank settings.
			if (0 == RdmSecurityUtils.trimmedLength(value)) {
				return "";
			}
			return value;
		} catch (Exception e) {
			RdmSecurityUtils.logError("Error in get keyStore pwd:" + e.getMessage(), e);
			throw new RDMDBException(e.getMessage());
		}
	}

	@Override
	public void handleUpgrade(String dbPath, String dbKey) throws RDMDBException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			DbCredentialProvider dbCredentialProvider = new DbCredentialProvider();
			// The key goes in through the class-level setter before loadDbCredential is called on
			// the instance.
			DbCredentialProvider.setCredKey(dbKey);
			DBCredential dbCredential = dbCredentialProvider.loadDbCredential();

			String embededDBUrl = RdmSecurityUtils.buildDerbyUrl(dbPath);

			// The connection uses the same credentials that are installed below, so that user can
			// still connect once authentication is on.
			conn = DriverManager.getConnection(embededDBUrl, dbCredential.getUserName(), dbCredential.getPassword());
			stmt = conn.createStatement();
			rs = stmt.executeQuery(
					"VALUES SYSCS_UTIL.SYSCS_GET_DATABASE_PROPERTY('derby.connection.requireAuthentication')");
			boolean authentictionRequired = false;
			rs.next();
			String string = rs.getString(1);
			// An unset Derby property reads as null or blank and counts as false, which leads to
			// the upgrade branch; parseBoolean accepts "true" in any letter case.
			if (0 != RdmSecurityUtils.trimmedLength(string)) {
				authentictionRequired = Boolean.parseBoolean(string);
			}
			if (!authentictionRequired) {
				// The steps turn on authentication with the BUILTIN provider, store the password
				// as derby.user.<name>, deny access by default and grant full access to that user
				// only. Quoted values go through escapeSqlLiteral.
				RdmSecurityUtils.logInfo("Database upgrade handling started");
				// Set Authentication to Required
				stmt.executeUpdate(
						"CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.connection.requireAuthentication', 'true')");
				// Set BuiltIn Authentication
				stmt.executeUpdate(
						"CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.authentication.provider', 'BUILTIN')");
				// Set Password
				stmt.executeUpdate("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.user."
						+ escapeSqlLiteral(dbCredential.getUserName()) + "', " + "'"
						+ escapeSqlLiteral(dbCredential.getPassword()) + "')");
				// Set User Access to No Access by Default
				stmt.executeUpdate(
						"CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.database.defaultConnectionMode', 'noAccess')");
				// Set Full Access to Users
				stmt.executeUpdate("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.database.fullAccessUsers', " + "'"
						+ escapeSqlLiteral(dbCredential.getUserName()) + "')");
				// Do not restrict the database to database-only properties
				stmt.executeUpdate(
						"CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.database.propertiesOnly', 'false')");
			} else {
				// Returning here skips the shutdown, but the finally block still closes the result
				// set, statement and connection.
				RdmSecurityUtils.logInfo("Database Upgrade is already handled");
				return;
			}
			stmt.close();
			boolean isShutdownSuccess = false;
			try {
				// This URL shuts down the whole embedded Derby system. Derby reports a successful
				// shutdown by throwing SQLException with state XJ015, so that exception is the
				// success path and any other state is only logged.
				DriverManager.getConnection("jdbc:derby:;shutdown=true");
			} catch (SQLException se) {
				if (se.getSQLState().equals("XJ015")) {
					isShutdownSuccess = true;
				}
			}
			RdmSecurityUtils.logInfo(isShutdownSuccess ? "Database shutdown gracefully" : "Database didn't shutdown gracefully");
			System.gc();
			//Re load embedded driver
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
			RdmSecurityUtils.logInfo("Database upgrade handled successfully");
		} catch (SQLException se) {
			throw new RDMDBException(se);
		} catch (Exception exp) {
			throw new RDMDBException(exp);
		} finally {
			// Each resource is closed only if it was opened. A close failure is swallowed so it
			// cannot replace an exception thrown from the main block.
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				// NOOP
			}
		}

	}

	private static String escapeSqlLiteral(String value) {
		// Doubles single quotes so the value stays inside its SQL string literal
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	public void insertClientSettings(String dbPath, String key, String value) throws RDMDBException {
		ClientSettingsDatabase database;
		try {
			database = ClientSettingsDatabase.getInstance(dbPath);
			ClientSettingEntity entity = new ClientSettingEntity();
			entity.setKey(key);
			entity.setValue(value);
			// Each insert carries the current time as its update time.
			entity.setUpdatedTime(System.currentTimeMillis());
			database.insertSetting(entity);
		} catch (Exception e) {
			RdmSecurityUtils.logError("Error in insert client settings:" + e.getMessage(), e);
			throw new RDMDBException(e.getMessage());
		}
	}

	@Override
	public void insertDeviceEvent(String dbPath, DeviceEventRecord lastDeviceEvent) throws RDMDBException {
		try {
			DeviceEventDatabase deviceEventDatabase = DeviceEventDatabase.getInstance(dbPath);

			deviceEventDatabase.insertEvent(lastDeviceEvent);

		} catch (Exception e) {
			RdmSecurityUtils.logError("Error while inserting deviceEvents:" + e.getMessage(), e);
			throw new RDMDBException(e.getMessage());
		}
	}

	@Override
	public void purgeDeviceEvents(String dbPath, int[] deviceEventIds) throws RDMDBException {
		try {
			DeviceEventDatabase deviceEventDatabase = DeviceEventDatabase.getInstance(dbPath);
			deviceEventDatabase.purgeEvents(deviceEventIds);
		} catch (Exception e) {
			RdmSecurityUtils.logError("Error while deleting deviceEvents:" + e.getMessage(), e);
			throw new RDMDBException(e.getMessage());
		}
	}

	@Override
	public void updateClientSettings(String dbPath, String key, String value) throws RDMDBException {
		ClientSettingsDatabase database;
		try {
			database = ClientSettingsDatabase.getInstance(dbPath);
			database.updateSetting(key, value);
		} catch (Exception e) {
			RdmSecurityUtils.logError("Error in update client settings:" + e.getMessage(), e);
			throw new RDMDBException(e.getMessage());
		}
	}

	/**
	 * Stamps the current time on the entry that allowedToSendTelemetryRequest reads. Until this
	 * runs, repeated checks keep measuring from the older time.
	 */
	@Override
	public void updateLastAccessTime(String dbPath, String telemetryType) throws RDMDBException {
		CallLogDatabase callLogDatabase;
		try {
			callLogDatabase = CallLogDatabase.getInstance(dbPath);
			DeviceCodeManager dcm = new DeviceCodeManager(dbPath);
			String hashedKey = dcm.getDeviceCode(telemetryType);
			long currentTimeMillis = System.currentTimeMillis();
			callLogDatabase.updateLastCallDetails(telemetryType, hashedKey, currentTimeMillis);
			RdmSecurityUtils.logInfo("Updated last access time : " + currentTimeMillis);
		} catch (Exception e) {
			// As in allowedToSendTelemetryRequest, the failure is logged at info level and only
			// its message is kept.
			RdmSecurityUtils.logInfo("Error in updateLastAccessTime:" + e.getMessage());
			throw new RDMDBException(e.getMessage());
		}
	}
}
