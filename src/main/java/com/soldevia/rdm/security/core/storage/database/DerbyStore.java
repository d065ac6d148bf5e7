/*
 * Base for the embedded Derby stores: the constructor loads the embedded driver and runs the
 * subclass's CREATE TABLE once per construction. connect is the only way subclasses reach the
 * database, and each call opens a new connection that the caller must close.
 */
package com.soldevia.rdm.security.core.storage.database;

import com.soldevia.rdm.security.core.fallback.DbCredentialProvider;
import com.soldevia.rdm.security.exception.RDMDBException;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.models.DBCredential;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The JVM fallback's embedded Derby database in dbPath, opened with the credential of
 * DbCredentialProvider; a table is created on first use.
 */
abstract class DerbyStore {
    private final String url;

    DerbyStore(String dbPath, String createTableSql) throws RDMDBException {
        this.url = RdmSecurityUtils.buildDerbyUrl(dbPath);
        try {
            // Loading the driver class registers it with DriverManager; without it, getConnection
            // finds no driver for the Derby URL.
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
        } catch (ClassNotFoundException e) {
            throw new RDMDBException(e.getMessage());
        }
        try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(createTableSql);
        } catch (SQLException e) {
            // X0Y32: the table is there already
            if (!"X0Y32".equals(e.getSQLState())) {
                throw new RDMDBException(e.getMessage());
            }
        }
    }

    Connection connect() throws SQLException, RDMDBException {
        // The credential is loaded again on every call and not cached, so each connection uses
        // whatever the provider returns at that moment.
        DBCredential credential = new DbCredentialProvider().loadDbCredential();
        return DriverManager.getConnection(url, credential.getUserName(), credential.getPassword());
    }
}
