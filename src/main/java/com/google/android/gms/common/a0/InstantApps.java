/*
 * Answers whether the running app is an instant app, caching the answer in two static fields
 * shared by every caller. The method is synchronized, so the context and answer pair is read and
 * written by one thread at a time.
 */
package com.google.android.gms.common.a0;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.util.PlatformVersion;

@KeepForSdk
public class InstantApps {
    /**
     * Compared by identity with the application context, so every Activity or Service of the same
     * app hits the cache.
     */
    private static Context cachedContext;
    @Nullable
    private static Boolean cachedIsInstantApp;

    // The result is cached for the last application context seen.
    @KeepForSdk
    public static synchronized boolean isInstantApp(@NonNull Context context) {
        // Reduces any context to its application context, so callers passing different components
        // still share one cache entry.
        Context applicationContext = context.getApplicationContext();
        // The cache is used only when both statics are set and this is the same context instance;
        // any other application context recomputes.
        if (!(cachedContext == null || cachedIsInstantApp == null || cachedContext != applicationContext)) {
            return cachedIsInstantApp;
        }
        // Cleared first, so if the lookup throws, cachedIsInstantApp stays null and the next call
        // recomputes instead of reusing the old answer.
        cachedIsInstantApp = null;
        if (PlatformVersion.isAtLeastO()) {
            // PackageManager.isInstantApp() with no argument checks the calling app itself.
            cachedIsInstantApp = applicationContext.getPackageManager().isInstantApp();
        } else {
            // Older platforms: detect the instant apps runtime by its class.
            try {
                // Uses the passed context's class loader; finding the class counts as running
                // inside the instant apps runtime.
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                cachedIsInstantApp = true;
            } catch (ClassNotFoundException e) {
                cachedIsInstantApp = false;
            }
        }
        // The context is recorded only after cachedIsInstantApp is set, so a new context is never
        // paired with the previous answer.
        cachedContext = applicationContext;
        return cachedIsInstantApp;
    }
}
