/*
 * Queues device events in the DEVICE_EVENTS table of "rdm-client.db". saveDeviceEvent appends a
 * row, getDeviceEvents returns up to 50 rows with the lowest IDs, and deleteDeviceEvents removes
 * rows by ID. Deleting the IDs of each batch that was read therefore works through the table
 * oldest first, 50 rows at a time. One helper instance is created lazily and reused, and each call
 * opens the database and closes it in a finally block. onCreate creates all three tables of the
 * file.
 */
package com.soldevia.rdm.security.android.telemetry.database;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soldevia.rdm.security.android.telemetry.AppContextHolder;
import com.soldevia.rdm.security.core.data.entity.DeviceEventRecord;
import com.soldevia.rdm.security.exception.RDMDBException;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.models.RDMConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This class is used to perform database operations.
 */

public class DeviceEventDatabase extends SQLiteOpenHelper {

    /**
     * Set by the first getInstance call and returned by every later one.
     */
    private static DeviceEventDatabase instance = null;

    private DeviceEventDatabase(Context context) {
        // The file name and version are the same as in the other helpers in this package.
        super(context, "rdm-client.db", null, 1);
    }

    public static DeviceEventDatabase getInstance() throws RDMException {
        Application application = AppContextHolder.getApplication();
        if (instance == null) {
            instance = new DeviceEventDatabase(application);
        }
        return instance;
    }

    /**
     * CREATED_ON is set to the current time, and any value on the record is ignored.
     * SQLiteDatabase.insert returns -1 on constraint failures instead of throwing; that too is
     * rethrown.
     */
    public void saveDeviceEvent(DeviceEventRecord dbRecord) throws RDMDBException {

        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.acquireReference();
            ContentValues values = new ContentValues();
            values.put("MODEL_ID", dbRecord.getModelId());
            values.put("DEVICE_CODE", dbRecord.getDeviceCode());
            values.put("EVENT_SOURCE", dbRecord.getEventSource());
            values.put("EVENT_TYPE", dbRecord.getEventType());
            values.put("EVENT_DATA", dbRecord.getEventData());
            values.put("ENCRYPTED_SESSION_KEY", dbRecord.getEncryptedSessionKey());
            values.put("EVENT_TIME_STAMP", dbRecord.getEventTimeStamp());
            values.put("GEOLOCATION", dbRecord.getGeolocation());
            values.put("SIGNATURE", dbRecord.getSignature());
            values.put("PUBLIC_KEY_ID", dbRecord.getPublicKeyId());
            values.put("RD_SERVICE_VERSION", dbRecord.getRdServiceVersion());
            values.put("COMPLIANCE_LEVEL", dbRecord.getComplianceLevel());
            values.put("CREATED_ON", System.currentTimeMillis());
            if (db.insert("DEVICE_EVENTS", null, values) == -1)
                throw new RDMDBException("the event was not stored");
        } catch (Exception e) {
            // The "the event was not stored" exception thrown above also lands here, so callers
            // receive "Error inserting DeviceEvent:the event was not stored".
            RdmSecurityUtils.logError(e.getMessage(), e);
            throw new RDMDBException("Error inserting DeviceEvent:" + e.getMessage());
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Deletes every row whose ID is in the array. An array of length zero returns before the
     * database is opened. IDs with no row are skipped without error.
     */
    public void deleteDeviceEvents(int[] eventIds) throws RDMDBException {

        if (RdmSecurityUtils.arrayLength(eventIds) == 0)
            return;

        SQLiteDatabase db = null;
        try {

            StringBuilder idList = new StringBuilder();
            // A comma goes before every ID except the first, detected by the builder already
            // holding text; for example {4, 7, 9} becomes "4,7,9".
            for (int id : eventIds) {
                if (RdmSecurityUtils.trimmedLength(idList.toString()) > 0)
                    idList.append(",");
                idList.append(id);
            }
            RdmSecurityUtils.logInfo("Deleting Device Events IDs:" + idList.toString());
            db = this.getWritableDatabase();
            // The ID list is written straight into the where clause, so no selection arguments are
            // passed. The count covers only the rows actually removed: 2 for {4, 7, 9} if 7 was
            // already gone.
            int deletedCount = db.delete("DEVICE_EVENTS", "ID IN (" + idList.toString() + ")", null);
            String confirmation = "Deleted count:" + deletedCount + "<--";
            RdmSecurityUtils.logInfo(confirmation);
        } catch (Exception e) {
            RdmSecurityUtils.logError("TELEMETRY_CALL_DETAILS," + e.getMessage(), e);
            throw new RDMDBException("Error deleting DeviceEvents:" + e.getMessage());
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Returns at most 50 events in ascending ID order. An empty table gives an empty array, not
     * null. Any failure is rethrown as RDMDBException.
     */
    public DeviceEventRecord[] getDeviceEvents() throws RDMDBException {

        DeviceEventRecord deviceEvents[] = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getWritableDatabase();
            // Ordering by "ID ASC" with limit "50" means each read returns the oldest rows still
            // present.
            cursor = db.query("DEVICE_EVENTS",
                    new String[]{"ID", "MODEL_ID", "DEVICE_CODE", "EVENT_SOURCE", "EVENT_TYPE", "EVENT_DATA",
                            "ENCRYPTED_SESSION_KEY", "EVENT_TIME_STAMP", "GEOLOCATION", "SIGNATURE", "PUBLIC_KEY_ID",
                            "RD_SERVICE_VERSION", "COMPLIANCE_LEVEL", "CREATED_ON"},
                    null, null, null, null, "ID ASC", "50");
            RdmSecurityUtils.logInfo("No of Event Found:" + cursor.getCount());

            // Build one record per row, oldest first
            List<DeviceEventRecord> eventRecordList = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    DeviceEventRecord eventRecord = new DeviceEventRecord();
                    // Positions follow the projection array. PUBLIC_KEY_ID at 10 is read as an
                    // int. CREATED_ON at 13 is selected but not copied onto the record.
                    eventRecord.setId(cursor.getInt(0));
                    eventRecord.setModelId(cursor.getString(1));
                    eventRecord.setDeviceCode(cursor.getString(2));
                    eventRecord.setEventSource(cursor.getString(3));
                    eventRecord.setEventType(cursor.getString(4));
                    eventRecord.setEventData(cursor.getString(5));
                    eventRecord.setEncryptedSessionKey(cursor.getString(6));
                    eventRecord.setEventTimeStamp(cursor.getLong(7));
                    eventRecord.setGeolocation(cursor.getString(8));
                    eventRecord.setSignature(cursor.getString(9));
                    eventRecord.setPublicKeyId(cursor.getInt(10));
                    eventRecord.setRdServiceVersion(cursor.getString(11));
                    eventRecord.setComplianceLevel(cursor.getString(12));
                    eventRecordList.add(eventRecord);
                } while (cursor.moveToNext());
            }
            // Copying into a zero-length array lets toArray size the result to exactly the rows
            // read.
            deviceEvents = eventRecordList.toArray(new DeviceEventRecord[0]);
        } catch (Exception e) {
            RdmSecurityUtils.logError("DEVICE_EVENTS," + e.getMessage(), e);
            throw new RDMDBException("Error in getLastCallDetails :" + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return deviceEvents;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Unlike the other helpers, a failing statement here is logged and not rethrown. The open
        // then completes and version 1 is recorded, and SQLiteOpenHelper does not call onCreate
        // again for this file, so any table not yet created stays missing.
        try {
            db.execSQL(RDMConstants.CREATE_TELEMETRY_CALL_DETAILS_TABLE);
            db.execSQL(RDMConstants.CREATE_DEVICE_EVENTS_TABLE);
            db.execSQL(RDMConstants.CREATE_CLIENT_SETTINGS_TABLE);
        } catch (Throwable e) {
            RdmSecurityUtils.logError(e.getMessage(), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Database version is 1; there are no upgrade steps.
    }
}
