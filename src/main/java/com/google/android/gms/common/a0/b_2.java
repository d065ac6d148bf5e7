package com.google.android.gms.common.a0;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Binder;

import androidx.annotation.NonNull;

import androidx.core.util.Pair;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.util.PlatformVersion;

@KeepForSdk
public class b_2 {
    @NonNull
    protected final Context a;

    public b_2(@NonNull Context context) {
        this.a = context;
    }

    @NonNull
    @KeepForSdk
    public PackageInfo f(@NonNull String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.a.getPackageManager().getPackageInfo(packageName, flags);
    }

    @NonNull
    @KeepForSdk
    public ApplicationInfo c(@NonNull String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.a.getPackageManager().getApplicationInfo(packageName, flags);
    }

    @NonNull
    @KeepForSdk
    public CharSequence d(@NonNull String packageName) throws PackageManager.NameNotFoundException {
        return this.a.getPackageManager().getApplicationLabel(this.a.getPackageManager().getApplicationInfo(packageName, 0));
    }

    @KeepForSdk
    public int b(@NonNull String permission, @NonNull String packageName) {
        return this.a.getPackageManager().checkPermission(permission, packageName);
    }

    @KeepForSdk
    public int a(@NonNull String permission) {
        // Checks the calling process, or this app when no IPC call is in progress.
        return this.a.checkCallingOrSelfPermission(permission);
    }

    @NonNull
    @KeepForSdk
    public Pair<CharSequence, Drawable> e(@NonNull String packageName) throws PackageManager.NameNotFoundException {
        ApplicationInfo applicationInfo = this.a.getPackageManager().getApplicationInfo(packageName, 0);
        return Pair.create(this.a.getPackageManager().getApplicationLabel(applicationInfo), this.a.getPackageManager().getApplicationIcon(applicationInfo));
    }

    @KeepForSdk
    public boolean g() {
        // A call from this process reuses the cached own-app check; other callers are looked up by
        // uid.
        int callingUid = Binder.getCallingUid();
        if (callingUid == android.os.Process.myUid()) {
            return a_2.a(this.a);
        }
        // When PlatformVersion.isAtLeastO() is false, a caller from another uid is reported as not an instant app.
        if (!PlatformVersion.isAtLeastO()) {
            return false;
        }
        String nameForUid = this.a.getPackageManager().getNameForUid(callingUid);
        // A uid with no package name counts as not instant.
        return nameForUid != null ? this.a.getPackageManager().isInstantApp(nameForUid) : false;
    }

    @TargetApi(19)
    public final boolean h(int uid, @NonNull String packageName) {
        // When PlatformVersion.isAtLeastKitKat() holds, AppOpsManager.checkPackage decides: it throws SecurityException when
        // the uid does not own the package.
        if (PlatformVersion.isAtLeastKitKat()) {
            try {
                AppOpsManager appOpsManager = (AppOpsManager) this.a.getSystemService("appops");
                if (appOpsManager != null) {
                    appOpsManager.checkPackage(uid, packageName);
                    return true;
                }
                // A missing service is not caught here; this NullPointerException reaches the
                // caller.
                throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
            } catch (SecurityException e) {
                return false;
            }
        }
        // Otherwise the uid's packages are scanned; a null package name or an unknown uid yields
        // false.
        String[] packagesForUid = this.a.getPackageManager().getPackagesForUid(uid);
        if (packageName != null && packagesForUid != null) {
            for (int index = 0; index < packagesForUid.length; index++) {
                if (packageName.equals(packagesForUid[index])) {
                    return true;
                }
            }
        }
        return false;
    }
}
