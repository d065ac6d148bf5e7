/*
 * Keeps one Application in a static field shared by every caller. init replaces it on each call.
 */
package com.soldevia.rdm.security.android.telemetry;

import android.app.Application;
import android.content.Context;

import com.soldevia.rdm.security.exception.RDMException;

/** The application the library's Android parts work in; the app sets it before it uses the library. */
public final class AppContextHolder {
    private static Application application;

    private AppContextHolder() {
    }

    public static void init(Application app) {
        application = app;
    }

    /**
     * Returns null before init has run, whereas getContext throws RDMException in that case.
     */
    public static Application getApplication() {
        return application;
    }

    public static Context getContext() throws RDMException {
        if (application == null) {
            throw new RDMException("Application context is not set");
        }
        return application.getApplicationContext();
    }
}
