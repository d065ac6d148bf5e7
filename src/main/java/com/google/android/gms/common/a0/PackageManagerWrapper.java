/*
 * Wraps a Context and forwards package and permission queries to its PackageManager, adding checks
 * on instant apps and on which uid owns which package. Every method fetches the PackageManager
 * afresh from the stored context and keeps no state beyond that context. isCallerInstantApp hands
 * the own-process case to InstantApps and its cache, and both it and uidHasPackageName choose
 * their lookup by platform version.
 */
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
public class PackageManagerWrapper {
    @NonNull
    protected final Context context;

    public PackageManagerWrapper(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    @KeepForSdk
    public PackageInfo getPackageInfo(@NonNull String packageName, int flags) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException when no package with that name is installed; the wrapper
        // does not catch it.
        return this.context.getPackageManager().getPackageInfo(packageName, flags);
    }

    @NonNull
    @KeepForSdk
    public ApplicationInfo getApplicationInfo(@NonNull String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    @NonNull
    @KeepForSdk
    public CharSequence getApplicationLabel(@NonNull String packageName) throws PackageManager.NameNotFoundException {
        // Looks up the ApplicationInfo with flags 0 and then asks for its label, so a missing
        // package throws before any label is read.
        return this.context.getPackageManager().getApplicationLabel(this.context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    @KeepForSdk
    public int checkPermission(@NonNull String permission, @NonNull String packageName) {
        // Returns the PackageManager grant constant: PERMISSION_GRANTED or PERMISSION_DENIED.
        return this.context.getPackageManager().checkPermission(permission, packageName);
    }

    @KeepForSdk
    public int checkCallingOrSelfPermission(@NonNull String permission) {
        // Checks the calling process, or this app when no IPC call is in progress.
        return this.context.checkCallingOrSelfPermission(permission);
    }

    @NonNull
    @KeepForSdk
    public Pair<CharSequence, Drawable> getApplicationLabelAndIcon(@NonNull String packageName) throws PackageManager.NameNotFoundException {
        // One ApplicationInfo lookup serves both the label and the icon, so both come from the
        // same package snapshot.
        ApplicationInfo applicationInfo = this.context.getPackageManager().getApplicationInfo(packageName, 0);
        return Pair.create(this.context.getPackageManager().getApplicationLabel(applicationInfo), this.context.getPackageManager().getApplicationIcon(applicationInfo));
    }

    @KeepForSdk
    public boolean isCallerInstantApp() {
        // A call from this process reuses the cached own-app check; other callers are looked up by
        // uid.
        int callingUid = Binder.getCallingUid();
        if (callingUid == android.os.Process.myUid()) {
            return InstantApps.isInstantApp(this.context);
        }
        // When PlatformVersion.isAtLeastO() is false, a caller from another uid is reported as not an instant app.
        if (!PlatformVersion.isAtLeastO()) {
            return false;
        }
        // Resolves the caller's uid to a name, which is then passed to isInstantApp(String).
        String nameForUid = this.context.getPackageManager().getNameForUid(callingUid);
        // A uid with no package name counts as not instant.
        return nameForUid != null ? this.context.getPackageManager().isInstantApp(nameForUid) : false;
    }

    /**
     * The annotation only lets lint accept the AppOpsManager calls; the runtime version check
     * below decides which path actually runs.
     */
    @TargetApi(19)
    public final boolean uidHasPackageName(int uid, @NonNull String packageName) {
        // When PlatformVersion.isAtLeastKitKat() holds, AppOpsManager.checkPackage decides: it throws SecurityException when
        // the uid does not own the package.
        if (PlatformVersion.isAtLeastKitKat()) {
            try {
                AppOpsManager appOpsManager = (AppOpsManager) this.context.getSystemService(Context.APP_OPS_SERVICE);
                if (appOpsManager != null) {
                    // Returns normally when the uid owns the package; any SecurityException it
                    // throws falls to the catch below and yields false.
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
        String[] packagesForUid = this.context.getPackageManager().getPackagesForUid(uid);
        if (packageName != null && packagesForUid != null) {
            // Exact, case-sensitive match: for a uid owning {"a.b", "a.c"}, asking for "a.c"
            // returns true at index 1, while "A.c" returns false.
            for (int index = 0; index < packagesForUid.length; index++) {
                if (packageName.equals(packagesForUid[index])) {
                    return true;
                }
            }
        }
        return false;
    }
}
