package com.google.android.gms.common.a0;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Binder;

import androidx.annotation.j0;

import b.g.o.f;

import com.google.android.gms.common.util.v;

@com.google.android.gms.common.annotation.a_2
public class b_2 {
    @j0
    protected final Context a;

    public b_2(@j0 Context context) {
        this.a = context;
    }

    @j0
    @com.google.android.gms.common.annotation.a_2
    public PackageInfo f(@j0 String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.a.getPackageManager().getPackageInfo(packageName, flags);
    }

    @j0
    @com.google.android.gms.common.annotation.a_2
    public ApplicationInfo c(@j0 String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.a.getPackageManager().getApplicationInfo(packageName, flags);
    }

    @j0
    @com.google.android.gms.common.annotation.a_2
    public CharSequence d(@j0 String packageName) throws PackageManager.NameNotFoundException {
        return this.a.getPackageManager().getApplicationLabel(this.a.getPackageManager().getApplicationInfo(packageName, 0));
    }

    @com.google.android.gms.common.annotation.a_2
    public int b(@j0 String permission, @j0 String packageName) {
        return this.a.getPackageManager().checkPermission(permission, packageName);
    }

    @com.google.android.gms.common.annotation.a_2
    public int a(@j0 String permission) {
        // Checks the calling process, or this app when no IPC call is in progress.
        return this.a.checkCallingOrSelfPermission(permission);
    }

    @j0
    @com.google.android.gms.common.annotation.a_2
    public f<CharSequence, Drawable> e(@j0 String packageName) throws PackageManager.NameNotFoundException {
        ApplicationInfo applicationInfo = this.a.getPackageManager().getApplicationInfo(packageName, 0);
        return f.a(this.a.getPackageManager().getApplicationLabel(applicationInfo), this.a.getPackageManager().getApplicationIcon(applicationInfo));
    }

    @com.google.android.gms.common.annotation.a_2
    public boolean g() {
        // A call from this process reuses the cached own-app check; other callers are looked up by
        // uid.
        int callingUid = Binder.getCallingUid();
        if (callingUid == android.os.Process.myUid()) {
            return a_2.a(this.a);
        }
        // When v.n() is false, a caller from another uid is reported as not an instant app.
        if (!v.n()) {
            return false;
        }
        String nameForUid = this.a.getPackageManager().getNameForUid(callingUid);
        // A uid with no package name counts as not instant.
        return nameForUid != null ? this.a.getPackageManager().isInstantApp(nameForUid) : false;
    }

    @TargetApi(19)
    public final boolean h(int uid, @j0 String packageName) {
        // When v.h() holds, AppOpsManager.checkPackage decides: it throws SecurityException when
        // the uid does not own the package.
        if (v.h()) {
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
