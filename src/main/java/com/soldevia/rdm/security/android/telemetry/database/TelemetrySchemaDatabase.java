/*
 * Opens "rdm-client.db" at version 1 and creates its three tables when the file does not exist
 * yet; it has no read or write methods of its own. A single instance is created lazily from the
 * application held by AppContextHolder and reused.
 */
package com.soldevia.rdm.security.android.telemetry.database;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soldevia.rdm.security.android.telemetry.AppContextHolder;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.models.RDMConstants;

/**
 * <p>
 * This class opens the client database and creates its tables.
 */

public class TelemetrySchemaDatabase extends SQLiteOpenHelper {

    /**
     * Set by the first getInstance call and returned by every later one.
     */
    private static TelemetrySchemaDatabase instance = null;

    private TelemetrySchemaDatabase(Context context) {
        super(context, "rdm-client.db", null, 1);
    }

    public static TelemetrySchemaDatabase getInstance() throws RDMException {
        Application application = AppContextHolder.getApplication();
        if (instance == null) {
            instance = new TelemetrySchemaDatabase(application);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Runs only on first creation of the file, by whichever helper for this file opens it
        // first; the statements match those in the other helpers.
        db.execSQL(RDMConstants.CREATE_TELEMETRY_CALL_DETAILS_TABLE);
        db.execSQL(RDMConstants.CREATE_DEVICE_EVENTS_TABLE);
        db.execSQL(RDMConstants.CREATE_CLIENT_SETTINGS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Database version is 1; there are no upgrade steps.
    }
}
