/*
 * Works as a key-value store over the CLIENT_SETTINGS table in "rdm-client.db", getting,
 * inserting, updating and deleting rows by STORE_KEY. One helper instance is created lazily from
 * the application held by AppContextHolder and is reused. Each operation opens the writable
 * database and closes it in a finally block. onCreate creates all three tables of the file, the
 * same as the other helpers for this file.
 */
package com.soldevia.rdm.security.android.telemetry.database;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soldevia.rdm.security.android.telemetry.AppContextHolder;
import com.soldevia.rdm.security.core.data.entity.ClientSettingEntity;
import com.soldevia.rdm.security.exception.RDMDBException;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.models.RDMConstants;

/**
 * <p>
 * This class is used to perform database operations.
 */

public class ClientSettingsDatabase extends SQLiteOpenHelper {

    /**
     * Set by the first getInstance call and returned by every later one.
     */
    private static ClientSettingsDatabase instance = null;

    private ClientSettingsDatabase(Context context) {
        // The file name and version are the same as in the other helpers, so all of them work on
        // one database.
        super(context, "rdm-client.db", null, 1);
    }

    public static ClientSettingsDatabase getInstance() throws RDMException {
        Application application = AppContextHolder.getApplication();
        if (instance == null) {
            instance = new ClientSettingsDatabase(application);
        }
        return instance;
    }

    /**
     * Returns the setting stored under the key. A missing key gives an entity whose fields were
     * never set, not null, so absence shows up as an unset value. Any failure is rethrown as
     * RDMDBException with the "Error in getDBValue :" prefix.
     */
    public ClientSettingEntity getClientSetting(String storeKey) throws RDMDBException {

        ClientSettingEntity clientSettingEntity = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getWritableDatabase();
            cursor = db.query("CLIENT_SETTINGS",
                    new String[]{"ID", "STORE_KEY", "VALUE", "CREATED_ON"}, "STORE_KEY=?",
                    new String[]{storeKey}, null, null, null, null);
            int count = cursor.getCount();
            RdmSecurityUtils.logInfo("Count:" + count);
            if (count > 1)
                throw new RDMDBException("Found more than one value/No Value for the given key: " + storeKey);

            clientSettingEntity = new ClientSettingEntity();
            if (cursor.moveToFirst()) {
                // Positions follow the projection array: 0 ID, 1 STORE_KEY, 2 VALUE, 3 CREATED_ON.
                clientSettingEntity.setId(cursor.getInt(0));
                clientSettingEntity.setStoreKey(cursor.getString(1));
                clientSettingEntity.setValue(cursor.getString(2));
                clientSettingEntity.setCreatedOn(cursor.getLong(3));
            }

        } catch (Exception e) {
            RdmSecurityUtils.logError("CLIENT_SETTINGS," + e.getMessage(), e);
            throw new RDMDBException("Error in getDBValue :" + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return clientSettingEntity;
    }

    /**
     * Inserts without checking whether the key already exists, and takes CREATED_ON from the
     * entity. Exceptions are only logged and the insert result is ignored. A second row under the
     * same key makes every later getClientSetting for it throw, so callers check for an existing
     * value first, as WhitelistedCallerApps does through SettingsStore.
     */
    public void saveClientSetting(ClientSettingEntity clientSettingEntity) {

        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.acquireReference();
            ContentValues values = new ContentValues();
            values.put("STORE_KEY", clientSettingEntity.getStoreKey());
            values.put("VALUE", clientSettingEntity.getValue());
            values.put("CREATED_ON", clientSettingEntity.getCreatedOn());
            db.insert("CLIENT_SETTINGS", null, values);
        } catch (Exception e) {
            RdmSecurityUtils.logError(e.getMessage(), e);
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Replaces VALUE on every row with this key and leaves CREATED_ON alone. A key with no row
     * leaves the table unchanged and raises no error.
     */
    public void updateClientSetting(String storeKey, String value) throws RDMDBException {

        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("VALUE", value);
            db.update("CLIENT_SETTINGS", values, "STORE_KEY=?", new String[]{storeKey});
        } catch (Exception e) {
            RdmSecurityUtils.logError("TELEMETRY_CALL_DETAILS," + e.getMessage(), e);
            throw new RDMDBException("Error in updateDBValue :" + e.getMessage());
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Removes every row with the key; a missing key is not an error. Failures are rethrown without
     * being logged here.
     */
    public void deleteClientSetting(String storeKey) throws RDMDBException {

        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.delete("CLIENT_SETTINGS", "STORE_KEY=?", new String[]{storeKey});
        } catch (Exception e) {
            throw new RDMDBException("Error in deleteDBValue :" + e.getMessage());
        } finally {
            if (db != null)
                db.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Runs only when the file is first created, by whichever helper opens it first.
        db.execSQL(RDMConstants.CREATE_TELEMETRY_CALL_DETAILS_TABLE);
        db.execSQL(RDMConstants.CREATE_DEVICE_EVENTS_TABLE);
        db.execSQL(RDMConstants.CREATE_CLIENT_SETTINGS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Database version is 1; there are no upgrade steps.
    }
}
