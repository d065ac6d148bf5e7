/*
 * Tests two Play Services helpers under Robolectric. The first checks that the package manager
 * wrapper matches a uid to a package name, using the test app's own uid and package. The second
 * checks that the sign-in extension wrapper keeps its extension type through two parcel write and
 * read cycles.
 */
package com.google.android.gms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Process;


import com.google.android.gms.auth.api.signin.b.GoogleSignInOptionsExtensionParcelable;
import com.google.android.gms.common.a0.PackageManagerWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesHelpersTest {

    @Test
    public void packageBelongsOnlyToItsOwnUid() {
        Context context = RuntimeEnvironment.getApplication();
        PackageManagerWrapper wrapper = new PackageManagerWrapper(context);
        // Process.myUid() is the uid the test app runs as, so its own package name must match and
        // a name no package has must not.
        assertTrue(wrapper.uidHasPackageName(Process.myUid(), context.getPackageName()));
        assertFalse(wrapper.uidHasPackageName(Process.myUid(), "no.such.package"));
    }

    @Test
    public void extensionParcelRoundTrip() {
        Bundle bundle = new Bundle();
        bundle.putString("scope", "email");
        // The anonymous extension gives type 7 and a one-entry bundle, and getImpliedScopes
        // returns null.
        GoogleSignInOptionsExtensionParcelable original = new GoogleSignInOptionsExtensionParcelable(new com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension() {
            public int getExtensionType() { return 7; }
            public Bundle toBundle() { return bundle; }
            public java.util.List<com.google.android.gms.common.api.Scope> getImpliedScopes() { return null; }
        });
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        // Rewinding to 0 makes createFromParcel read from where writeToParcel started; without it,
        // reading would begin at the end of the written data.
        parcel.setDataPosition(0);
        GoogleSignInOptionsExtensionParcelable copy = GoogleSignInOptionsExtensionParcelable.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(7, copy.getType());
        // The second cycle writes the copy that was read back, so an object built from a parcel
        // must also write type 7 again.
        Parcel again = Parcel.obtain();
        copy.writeToParcel(again, 0);
        again.setDataPosition(0);
        assertEquals(7, GoogleSignInOptionsExtensionParcelable.CREATOR.createFromParcel(again).getType());
        again.recycle();
    }
}
