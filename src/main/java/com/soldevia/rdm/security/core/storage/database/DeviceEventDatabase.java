/*
 * Keeps device events in a Derby table so they can be read oldest first, handed on, and then
 * deleted by ID. One lazily created instance is shared. insertEvent, getAllEvents and purgeEvents
 * each open their own connection through DerbyStore.connect and close it before returning. Any
 * SQLException comes back as RDMDBException carrying only its message.
 */
package com.soldevia.rdm.security.core.storage.database;

import com.soldevia.rdm.security.core.data.entity.DeviceEventRecord;
import com.soldevia.rdm.security.exception.RDMDBException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** The JVM fallback's DEVICE_EVENTS table: events kept until the server acknowledges them. */
public class DeviceEventDatabase extends DerbyStore {
    /**
     * Shared column list whose order ties the INSERT placeholders to the SELECT indexes.
     * Reordering or adding a column means changing both the setters in insertEvent and the getters
     * in getAllEvents.
     */
    private static final String COLUMNS = "MODEL_ID, DEVICE_CODE, EVENT_SOURCE, EVENT_TYPE, EVENT_DATA, "
            + "ENCRYPTED_SESSION_KEY, EVENT_TIME_STAMP, GEOLOCATION, SIGNATURE, PUBLIC_KEY_ID, RD_SERVICE_VERSION, "
            + "COMPLIANCE_LEVEL";
    /**
     * Read and written only inside the synchronized getInstance.
     */
    private static DeviceEventDatabase instance;

    private DeviceEventDatabase(String dbPath) throws RDMDBException {
        // ID is generated by Derby and is absent from COLUMNS, so inserts never supply it;
        // getAllEvents sorts on it to return the oldest events first.
        super(dbPath, "CREATE TABLE DEVICE_EVENTS (ID INT GENERATED ALWAYS AS IDENTITY PRIMARY KEY, "
                + "MODEL_ID VARCHAR(256), DEVICE_CODE VARCHAR(256), EVENT_SOURCE VARCHAR(256), "
                + "EVENT_TYPE VARCHAR(256), EVENT_DATA VARCHAR(32000), ENCRYPTED_SESSION_KEY VARCHAR(4096), "
                + "EVENT_TIME_STAMP BIGINT, GEOLOCATION VARCHAR(256), SIGNATURE VARCHAR(4096), PUBLIC_KEY_ID INT, "
                + "RD_SERVICE_VERSION VARCHAR(64), COMPLIANCE_LEVEL VARCHAR(16))");
    }

    /**
     * The dbPath of the first successful call wins, and later calls with another path get the same
     * instance. If the constructor throws, instance stays null and the next call tries again.
     */
    public static synchronized DeviceEventDatabase getInstance(String dbPath) throws RDMDBException {
        if (instance == null) {
            instance = new DeviceEventDatabase(dbPath);
        }
        return instance;
    }

    /** The oldest 50 events. */
    public DeviceEventRecord[] getAllEvents() throws RDMDBException {
        List<DeviceEventRecord> events = new ArrayList<>();
        try (Connection conn = connect();
             PreparedStatement stmt = conn.prepareStatement("SELECT ID, " + COLUMNS
                     + " FROM DEVICE_EVENTS ORDER BY ID FETCH FIRST 50 ROWS ONLY");
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                DeviceEventRecord event = new DeviceEventRecord();
                // Index 1 is ID, so each entry in COLUMNS sits one place later than its position
                // in the list; for example MODEL_ID, first in COLUMNS, is read from index 2.
                event.setId(rs.getInt(1));
                event.setModelId(rs.getString(2));
                event.setDeviceCode(rs.getString(3));
                event.setEventSource(rs.getString(4));
                event.setEventType(rs.getString(5));
                event.setEventData(rs.getString(6));
                event.setEncryptedSessionKey(rs.getString(7));
                // JDBC getLong and getInt return 0 for SQL NULL, so a stored NULL timestamp or key
                // id reads back as 0.
                event.setEventTimeStamp(rs.getLong(8));
                event.setGeolocation(rs.getString(9));
                event.setSignature(rs.getString(10));
                event.setPublicKeyId(rs.getInt(11));
                event.setRdServiceVersion(rs.getString(12));
                event.setComplianceLevel(rs.getString(13));
                events.add(event);
            }
        } catch (SQLException e) {
            throw new RDMDBException(e.getMessage());
        }
        // An empty table gives an empty array, never null.
        return events.toArray(new DeviceEventRecord[0]);
    }

    public void insertEvent(DeviceEventRecord event) throws RDMDBException {
        try (Connection conn = connect();
             PreparedStatement stmt = conn.prepareStatement("INSERT INTO DEVICE_EVENTS (" + COLUMNS
                     + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            // Placeholder n here is position n in COLUMNS; the same column is read at index n + 1
            // in getAllEvents.
            stmt.setString(1, event.getModelId());
            stmt.setString(2, event.getDeviceCode());
            stmt.setString(3, event.getEventSource());
            stmt.setString(4, event.getEventType());
            stmt.setString(5, event.getEventData());
            stmt.setString(6, event.getEncryptedSessionKey());
            stmt.setLong(7, event.getEventTimeStamp());
            stmt.setString(8, event.getGeolocation());
            stmt.setString(9, event.getSignature());
            stmt.setInt(10, event.getPublicKeyId());
            stmt.setString(11, event.getRdServiceVersion());
            stmt.setString(12, event.getComplianceLevel());
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new RDMDBException(e.getMessage());
        }
    }

    /**
     * All ids are deleted in one batch over one connection. An id that has no row deletes nothing,
     * and an empty array runs an empty batch.
     */
    public void purgeEvents(int[] ids) throws RDMDBException {
        try (Connection conn = connect();
             PreparedStatement stmt = conn.prepareStatement("DELETE FROM DEVICE_EVENTS WHERE ID = ?")) {
            for (int id : ids) {
                stmt.setInt(1, id);
                stmt.addBatch();
            }
            stmt.executeBatch();
        } catch (SQLException e) {
            throw new RDMDBException(e.getMessage());
        }
    }
}
