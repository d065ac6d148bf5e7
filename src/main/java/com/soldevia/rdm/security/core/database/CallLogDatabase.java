/*
 * Stores and looks up call records in an embedded Derby database through a single shared instance
 * that getInstance creates from a connection URL. Building that instance loads the driver and
 * makes sure the table exists. Each later lookup, insert or update then opens its own connection
 * with credentials loaded fresh from DbCredentialProvider, runs one statement and closes
 * everything. All SQL text is kept encrypted and decrypted by SecureStringCache when the class
 * loads, so getInstance must be called before any query method.
 */
package com.soldevia.rdm.security.core.database;

import static com.soldevia.rdm.security.impl.RdmSecurityUtils.buildDerbyUrl;
import static com.soldevia.rdm.security.impl.RdmSecurityUtils.logInfo;

import com.soldevia.rdm.security.core.database.model.CallDetails;
import com.soldevia.rdm.security.core.fallback.DbCredentialProvider;
import com.soldevia.rdm.security.exception.RDMDBException;
import com.soldevia.rdm.security.impl.SecureStringCache;
import com.soldevia.rdm.security.models.DBCredential;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class makes the derby connection and communicates with derby database.
 * 
 */
public class CallLogDatabase {

	/**
	 * Static fields initialize in textual order, so each encrypted field must stay above the
	 * decrypted field that reads it.
	 */
	private static String encryptedCreateTableSql = "oCKDv/GagfomyCSd8BCuQWNThAuS/UR8MFPcnlO2q03kLSTaBHubkCFJOvPgT8019pleuuI0g8Cu/oSi6MH1i83T45Eb9mJq0ZRI80yJDr/a7bIL8oQHRqZ9Bd/7BoGf0OClVRDqd+ONiK4EKasM+AawOJ/qfD3KRW9Xuniq/icBk96AYBaeuPVYhfhJqBxE3ZYoFfE7VfGNZY/MZBHvityacE8ysLJcyJV61jTcjIHOZIgfbjGzHLgaEBLbUTWiv6Tgkg+HknmjVik4ZskRepISApkve3R79Lx05iKWxEUCWIJy3pU5ssGJ27dvO5fz24Sgk/xizyz2829t/e4ZWm9LZ1nJeRe2OEBsA3Ir1JjZkoMX+1HiGNjtOdEB4krKr1ngGbJ17kh390GDpJAAPC9+CLS+s2Skru3XFJLzkQEMV7lHU9gJw0+Br/jHXPxBPnc70cifeeW0QiuGwmT8neANDAveSbgsYKAPcg==";
	private static final String createTableSql = SecureStringCache.decrypt(encryptedCreateTableSql);

	private static String encryptedInsertSql = "uniHs7RGUGy4QVGJPzqvQtTCpJMJiL/jET1gH+EK8hf1LXDy4Mw5nFM3aGk+qT1ktzBqGFykk1e+lH7Fom78ztVhy5w9g9k3FRK0swjVpAjuZjZByKIzeP5F681LnM4JQ9cOrLA0HmDyafrTAJstjhjwZfd5LBt1utM1wKkL9V6E+2ViUmLYjxKY1HIeOESwr6Xz5q0NXwynM82LP+AJDxW/Ea2QLV6QOXXz3YbpzhOQig==";
	private static final String insertSql = SecureStringCache.decrypt(encryptedInsertSql);

	private static String encryptedQuerySql = "d1hS02ZQUtkK4RSmzm06Ua8qxyC8I9RrjfOeLimllY5XO+BvBKPsQwcKOOhgR/c5+2pxkSsco6BO7IX9DcOd4ZSP4iwBUyGHl7LtJmVhktSSI67zGzMe01uXJmlKFHQHlAQI8A==";
	private static final String querySql = SecureStringCache.decrypt(encryptedQuerySql);

	private static String encryptedUpdateSql = "0Zs4GKSPxo11oEoo975FVt6R0r8jQ6jDXp6UpSmX3TOtdejnxBxbUbF91WVZmgaKiAXqZQk+WbZK4q9XSkprLtI/MaG7OADa68++IyLq4vW0Yh+aLoFmKNasJI4awO8cG8oRG62o6OuzRKG60BqBGI8Y0KM=";
	private static final String updateSql = SecureStringCache.decrypt(encryptedUpdateSql);

	/**
	 * Shared instance, replaced by getInstance whenever it is null or its connection string is
	 * unset.
	 */
	private static CallLogDatabase instance = null;
	/**
	 * Null means the constructor threw before its last step; the query methods build their URL
	 * from this value.
	 */
	private String connectionString = null;

	private CallLogDatabase(String connectionURL) {
		try {
			// Registers the embedded driver so DriverManager can resolve the Derby URL; a missing
			// class lands in the catch and leaves connectionString null.
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
			this.createTable(connectionURL);
			// Assigned only after createTable returns, so any exception before this point leaves
			// the instance marked as unusable.
			this.connectionString = connectionURL;
		} catch (Exception e) {
			logInfo("ERROR in Constructor:" + e.getMessage());
		}
	}

	/**
	 * The first URL that opens is kept for the life of the class, and later arguments are ignored;
	 * an instance whose table could not be made is made again on the next call.
	 */
	public static CallLogDatabase getInstance(String connectionURL) {
		if (instance == null || instance.connectionString == null) {
			instance = new CallLogDatabase(connectionURL);
		}
		return instance;
	}

	/**
	 * Probes for the table with a query and creates it only if that query fails for any SQL
	 * reason. The credential loaded here serves both connections.
	 */
	private void createTable(String connectionURL) throws RDMDBException {
		Connection conn = null;
		Statement stmt = null;
		DbCredentialProvider credentialProvider = new DbCredentialProvider();
		DBCredential credential = credentialProvider.loadDbCredential();
		ResultSet rs = null;
		boolean tableExists = false;
		try {
			String gitFileURL = buildDerbyUrl(connectionURL);
			conn = DriverManager.getConnection(gitFileURL, credential.getUserName(), credential.getPassword());
			stmt = conn.createStatement();

			// Only whether this query throws matters; the result set is never read.
			rs = stmt.executeQuery(SecureStringCache.decrypt("pXtpJXpGtrsC5uIuo2M8BoVGC3iaF6P0mzotAFNZsR2sne8rdKarx61p00Km2s/cAvUsCD0qKT9p/QQy04z3wA=="));
			// Reached only when the query ran, meaning the table is already there.
			tableExists = true;

		} catch (SQLException ex) {
			logInfo("ERROR in createDB:" + ex.getMessage());
		} finally {
			// Closes in reverse order of opening; close errors are dropped so cleanup cannot
			// replace the outcome.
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
			} catch (SQLException se2) {
			}
		}

		// The lookup query succeeded, so there is nothing to create
		if (tableExists) {
			return;
		}

		// Opens a fresh connection because the first was closed above. A failed CREATE is only
		// logged, so the constructor still stores the URL.
		try {
			conn = DriverManager.getConnection(buildDerbyUrl(connectionURL), credential.getUserName(), credential.getPassword());
			stmt = conn.createStatement();
			stmt.executeUpdate(createTableSql);
			logInfo("Table Created Successfully.");
		} catch (SQLException se) {
			logInfo("ERROR:" + se.getMessage());
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException se) {
			}
		}
	}

	/**
	 * Binds the two keys, copies the first row's eight columns by position into CallDetails, and
	 * rejects a second matching row.
	 */
	public CallDetails getLastCallDetails(String clientDeviceSerialNo, String serialNo) throws RDMDBException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		CallDetails details = null;
		try {
			DbCredentialProvider credentialProvider = new DbCredentialProvider();
			DBCredential credential = credentialProvider.loadDbCredential();
			conn = DriverManager.getConnection(buildDerbyUrl(connectionString), credential.getUserName(), credential.getPassword());
			stmt = conn.prepareCall(querySql);
			stmt.setString(1, clientDeviceSerialNo);
			stmt.setString(2, serialNo);
			rs = stmt.executeQuery();
			// Created before the row check, so with no match the caller gets a CallDetails whose
			// setters were never called, not null.
			details = new CallDetails();

			if (rs.next()) {
				details.setId(rs.getInt(1));
				details.setClientDeviceSerialNo(rs.getString(2));
				details.setSerialNo(rs.getString(3));
				details.setDeviceCode(rs.getString(4));
				details.setStatus(rs.getString(5));
				details.setRemarks(rs.getString(6));
				details.setFirstCallTime(rs.getLong(7));
				details.setLastAccessTime(rs.getLong(8));
			}
			// The RDMDBException thrown here is not an SQLException, so it bypasses the catch and
			// leaves after the finally closes the resources.
			if (rs.next())
				throw new RDMDBException("Found more than one record for the given serial no and device code.");
		} catch (SQLException e) {
			logInfo("ERROR in getLastCallDetails:" + e.getMessage());
			// Only the SQL message is kept; the original exception is not attached.
			throw new RDMDBException("Error in getLastCallDetails :" + e.getMessage());
		} finally {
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
			} catch (SQLException ex) {
			}

		}
		return details;
	}

	/**
	 * An SQLException is logged and rethrown as RDMDBException. Any Throwable leaves unchanged,
	 * without being declared.
	 */
	public void insertRecord(CallDetails details) {
		// The outer catch takes every Throwable, including the RDMDBException from the inner
		// catch, and rethrows it unchanged. Callers must therefore expect this checked exception
		// even though the method does not declare it.
		try {
			Connection conn = null;
			PreparedStatement stmt = null;
			try {
				DbCredentialProvider credentialProvider = new DbCredentialProvider();
				DBCredential credential = credentialProvider.loadDbCredential();
				conn = DriverManager.getConnection(buildDerbyUrl(connectionString), credential.getUserName(), credential.getPassword());
				stmt = conn.prepareCall(insertSql);
				// Parameter positions 1 to 7 must match the placeholder order in insertSql; the id
				// field is not bound.
				stmt.setString(1, details.getClientDeviceSerialNo());
				stmt.setString(2, details.getSerialNo());
				stmt.setString(3, details.getDeviceCode());
				stmt.setString(4, details.getStatus());
				stmt.setString(5, details.getRemarks());
				stmt.setLong(6, details.getFirstCallTime());
				stmt.setLong(7, details.getLastAccessTime());
				stmt.executeUpdate();
			} catch (SQLException e) {
				logInfo("ERROR in insert record:" + e.getMessage());
				throw new RDMDBException("Error in insert record:" + e.getMessage());
			} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
					if (conn != null) {
						conn.close();
					}
				} catch (SQLException se2) {
				} // nothing we can do
			}
		} catch (Throwable t) {
			// passes on checked exceptions without declaring them
			throw sneakyThrow(t);
		}
	}

	/**
	 * Binds the new access time first and then the two keys. A match of zero rows is logged, not
	 * treated as an error.
	 */
	public void updateLastCallDetails(String clientDeviceSerialNo, String serialNo, long lastAccessTime) throws RDMDBException {
		Connection conn = null;
		CallableStatement stmt = null;
		try {
			DbCredentialProvider credentialProvider = new DbCredentialProvider();
			DBCredential credential = credentialProvider.loadDbCredential();
			conn = DriverManager.getConnection(buildDerbyUrl(connectionString), credential.getUserName(), credential.getPassword());
			stmt = conn.prepareCall(updateSql);
			stmt.setLong(1, lastAccessTime);
			stmt.setString(2, clientDeviceSerialNo);
			stmt.setString(3, serialNo);
			int rows = stmt.executeUpdate();
			// For example, if no stored record has this pair of serials, rows is 0, the "Not able
			// to update" message is logged and the method returns normally.
			String message = (rows > 0) ? "Last Access Time updated Successfully:" + lastAccessTime : "Not able to update Last Access Time:" + lastAccessTime;
			logInfo(message);
		} catch (SQLException e) {
			logInfo("ERROR in updateLastCallDetails:" + e.getMessage());
			throw new RDMDBException("Error in updateLastCallDetails:" + e.getMessage());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException se2) {
			} // nothing we can do
		}
	}

	/**
	 * The cast to T is erased at runtime, so the original throwable is rethrown as is. At the call
	 * site T is inferred as RuntimeException, which is why no throws clause is needed; the
	 * declared return value is never produced.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
