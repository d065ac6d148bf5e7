/*
 * Sends library log output to Android logcat under one fixed tag. Plain messages go at info level,
 * and messages with a throwable go at error level so the stack trace is kept.
 */
package com.soldevia.rdm.security.android;

import android.util.Log;

import com.soldevia.rdm.security.core.spi.RdmLogger;

public class AndroidLogger implements RdmLogger {

    @Override
    public void log(String message) {
        Log.i("RD-Service-API-1.38", message);
    }

    @Override
    public void log(String message, Throwable throwable) {
        Log.e("RD-Service-API-1.38", message, throwable);
    }
}
