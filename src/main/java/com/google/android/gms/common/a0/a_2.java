package com.google.android.gms.common.a0;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.util.PlatformVersion;

@KeepForSdk
public class a_2 {
    private static Context a;
    @Nullable
    private static Boolean b;

    // The result is cached for the last application context seen.
    @KeepForSdk
    public static synchronized boolean a(@NonNull Context context) {
        Context applicationContext = context.getApplicationContext();
        // The cache is used only when both statics are set and this is the same context instance;
        // any other application context recomputes.
        if (!(a == null || b == null || a != applicationContext)) {
            Boolean bool = b;
            return bool.booleanValue();
        }
        // Cleared first, so if the lookup throws, b stays null and the next call recomputes
        // instead of reusing the old answer.
        b = null;
        if (PlatformVersion.isAtLeastO()) {
            b = Boolean.valueOf(applicationContext.getPackageManager().isInstantApp());
        } else {
            // Older platforms: detect the instant apps runtime by its class.
            try {
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                b = Boolean.valueOf(true);
            } catch (ClassNotFoundException e) {
                b = Boolean.valueOf(false);
            }
        }
        // The context is recorded only after b is set, so a new context is never paired with the
        // previous answer.
        a = applicationContext;
        boolean booleanValue = b.booleanValue();
        return booleanValue;
    }
}
