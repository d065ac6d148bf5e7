/*
 * A lazily created singleton over one Derby table. The constructor hands DerbyStore the CREATE
 * TABLE text, and each call opens its own connection through connect() and closes it by
 * try-with-resources. Inserts, updates and deletes share the private update helper. Every
 * SQLException is rewrapped as RDMDBException.
 */
package com.soldevia.rdm.security.core.storage.database;

import com.soldevia.rdm.security.core.data.entity.ClientSettingEntity;
import com.soldevia.rdm.security.exception.RDMDBException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** The JVM fallback's CLIENT_SETTINGS table: one value by its key. */
public class ClientSettingsDatabase extends DerbyStore {
    private static ClientSettingsDatabase instance;

    private ClientSettingsDatabase(String dbPath) throws RDMDBException {
        super(dbPath, "CREATE TABLE CLIENT_SETTINGS (ID INT GENERATED ALWAYS AS IDENTITY PRIMARY KEY, "
                + "STORE_KEY VARCHAR(512) UNIQUE, VALUE VARCHAR(32000), CREATED_ON BIGINT)");
    }

    /**
     * synchronized so two concurrent first calls cannot build two instances. dbPath is used only
     * on the first call; later calls get that instance whatever path they pass.
     */
    public static synchronized ClientSettingsDatabase getInstance(String dbPath) throws RDMDBException {
        if (instance == null) {
            instance = new ClientSettingsDatabase(dbPath);
        }
        return instance;
    }

    /** Gives null when no setting has the key. */
    public String getSetting(String key) throws RDMDBException {
        try (Connection conn = connect();
             PreparedStatement stmt = conn.prepareStatement("SELECT VALUE FROM CLIENT_SETTINGS WHERE STORE_KEY = ?")) {
            stmt.setString(1, key);
            try (ResultSet rs = stmt.executeQuery()) {
                // STORE_KEY is UNIQUE, so at most one row can match, and only its first column is
                // read.
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new RDMDBException(e.getMessage());
        }
    }

    public void insertSetting(ClientSettingEntity entity) throws RDMDBException {
        // A key already in the table violates the UNIQUE constraint, and the insert ends in
        // RDMDBException.
        update("INSERT INTO CLIENT_SETTINGS (STORE_KEY, VALUE, CREATED_ON) VALUES (?, ?, ?)",
                entity.getStoreKey(), entity.getValue(), entity.getCreatedOn());
    }

    public void updateSetting(String key, String value) throws RDMDBException {
        // A key with no row changes nothing and raises no error; the same holds for deleteSetting.
        update("UPDATE CLIENT_SETTINGS SET VALUE = ? WHERE STORE_KEY = ?", value, key);
    }

    public void deleteSetting(String key) throws RDMDBException {
        update("DELETE FROM CLIENT_SETTINGS WHERE STORE_KEY = ?", key);
    }

    private void update(String sql, Object... values) throws RDMDBException {
        try (Connection conn = connect(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are 1-based, hence i + 1. setObject lets the strings and the
                // long CREATED_ON go through one path.
                stmt.setObject(i + 1, values[i]);
            }
            stmt.executeUpdate();
        } catch (SQLException e) {
            // Only the message is kept; the SQLException itself, with its SQL state, is not passed
            // to the new exception.
            throw new RDMDBException(e.getMessage());
        }
    }
}
