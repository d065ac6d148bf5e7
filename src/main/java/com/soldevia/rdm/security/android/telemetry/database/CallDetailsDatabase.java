/*
 * Reads, inserts and updates rows of the TELEMETRY_CALL_DETAILS table in the SQLite file
 * "rdm-client.db", looked up by the pair of serial number and device code. One helper instance is
 * created lazily from the application held by AppContextHolder and is reused on later calls. Each
 * operation opens the writable database and closes it in a finally block. onCreate runs the same
 * three table statements as the other helpers for this file, so whichever helper opens the file
 * first creates the whole schema.
 */
package com.soldevia.rdm.security.android.telemetry.database;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soldevia.rdm.security.android.telemetry.AppContextHolder;
import com.soldevia.rdm.security.core.data.entity.CallDetails;
import com.soldevia.rdm.security.exception.RDMDBException;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.models.RDMConstants;

/**
 * <p>
 * This class is used to perform database operations.
 */

public class CallDetailsDatabase extends SQLiteOpenHelper {

    /**
     * Set by the first getInstance call and returned by every later one.
     */
    private static CallDetailsDatabase instance = null;

    private CallDetailsDatabase(Context context) {
        // File "rdm-client.db", version 1, default cursor factory; the same name and version are
        // used by the other helpers in this package.
        super(context, "rdm-client.db", null, 1);
    }

    public static CallDetailsDatabase getInstance() throws RDMException {
        // The application is fetched on every call, even after the instance already exists.
        Application application = AppContextHolder.getApplication();
        if (instance == null) {
            instance = new CallDetailsDatabase(application);
        }
        return instance;
    }

    /**
     * Returns the row for the serial number and device code pair. More than one match is an error.
     * No match returns a new CallDetails whose fields were never set, not null.
     * RD_SERVICE_VERSION, which saveCallDetails writes, is not read back.
     */
    public CallDetails getCallDetails(String serialNo, String deviceCode) throws RDMDBException {

        CallDetails lastCallDetails = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getWritableDatabase();
            cursor = db.query("TELEMETRY_CALL_DETAILS",
                    new String[]{"ID", "SERIAL_NO", "HOST_ID", "MODEL_ID", "DEVICE_CODE", "LAST_ACCESS_TIME",
                            "CREATED_ON"}, "SERIAL_NO=? and DEVICE_CODE=?",
                    new String[]{serialNo, deviceCode}, null, null, null, null);
            int count = cursor.getCount();
            RdmSecurityUtils.logInfo("Count:" + count);
            // This exception is caught by the generic handler below and rethrown with the "Error
            // in getLastCallDetails :" prefix added to its message.
            if (count > 1)
                throw new RDMDBException("Found more than one record for the given serial no nad device code.");

            lastCallDetails = new CallDetails();
            if (cursor.moveToFirst()) {
                // Columns are read by position in the projection array above: 0 ID, 1 SERIAL_NO, 2
                // HOST_ID, 3 MODEL_ID, 4 DEVICE_CODE, 5 LAST_ACCESS_TIME, 6 CREATED_ON.
                lastCallDetails.setId(cursor.getInt(0));
                lastCallDetails.setSerialNo(cursor.getString(1));
                lastCallDetails.setHostId(cursor.getString(2));
                lastCallDetails.setModelId(cursor.getString(3));
                lastCallDetails.setDeviceCode(cursor.getString(4));
                lastCallDetails.setLastAccessTime(cursor.getLong(5));
                lastCallDetails.setCreatedOn(cursor.getLong(6));
            }

        } catch (Exception e) {
            RdmSecurityUtils.logError("TELEMETRY_CALL_DETAILS," + e.getMessage(), e);
            throw new RDMDBException("Error in getLastCallDetails :" + e.getMessage());
        } finally {
            // The cursor is closed before the database it was read from.
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return lastCallDetails;
    }

    /**
     * Inserts a new row without checking for an existing pair, taking LAST_ACCESS_TIME and
     * CREATED_ON from the object as given. Exceptions are only logged and the insert result is not
     * checked, so the caller is not told of a failure. A second row for the same pair makes later
     * getCallDetails calls for that pair throw.
     */
    public void saveCallDetails(CallDetails callDetails) {

        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.acquireReference();
            ContentValues values = new ContentValues();
            values.put("SERIAL_NO", callDetails.getSerialNo());
            values.put("HOST_ID", callDetails.getHostId());
            values.put("MODEL_ID", callDetails.getModelId());
            values.put("RD_SERVICE_VERSION", callDetails.getRdServiceVersion());
            values.put("DEVICE_CODE", callDetails.getDeviceCode());
            values.put("LAST_ACCESS_TIME", callDetails.getLastAccessTime());
            values.put("CREATED_ON", callDetails.getCreatedOn());
            db.insert("TELEMETRY_CALL_DETAILS", null, values);
        } catch (Exception e) {
            RdmSecurityUtils.logError(e.getMessage(), e);
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Rewrites LAST_ACCESS_TIME on every row matching the pair. SERIAL_NO and DEVICE_CODE are
     * written with the same values used in the where clause, so they keep their values. The update
     * count is ignored, so zero matching rows is not an error.
     */
    public void updateLastAccessTime(String serialNo, String deviceCode, long lastAccessTime) throws RDMDBException {

        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("SERIAL_NO", serialNo);
            values.put("DEVICE_CODE", deviceCode);
            values.put("LAST_ACCESS_TIME", lastAccessTime);
            db.update("TELEMETRY_CALL_DETAILS", values, "SERIAL_NO=? and DEVICE_CODE=?", new String[]{serialNo, deviceCode});
        } catch (Exception e) {
            RdmSecurityUtils.logError("TELEMETRY_CALL_DETAILS," + e.getMessage(), e);
            throw new RDMDBException("Error in updateLastCallDetails :" + e.getMessage());
        } finally {
            if (db != null)
                db.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Runs only when the file is first created at version 1; all three tables are made here,
        // not just this helper's table.
        db.execSQL(RDMConstants.CREATE_TELEMETRY_CALL_DETAILS_TABLE);
        db.execSQL(RDMConstants.CREATE_DEVICE_EVENTS_TABLE);
        db.execSQL(RDMConstants.CREATE_CLIENT_SETTINGS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Database version is 1; there are no upgrade steps.
    }
}
