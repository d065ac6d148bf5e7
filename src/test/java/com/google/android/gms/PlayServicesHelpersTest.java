package com.google.android.gms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Process;


import com.google.android.gms.auth.api.signin.b.a_2;
import com.google.android.gms.common.a0.b_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesHelpersTest {

    @Test
    public void packageBelongsOnlyToItsOwnUid() {
        Context context = RuntimeEnvironment.getApplication();
        b_2 wrapper = new b_2(context);
        assertTrue(wrapper.h(Process.myUid(), context.getPackageName()));
        assertFalse(wrapper.h(Process.myUid(), "no.such.package"));
    }

    @Test
    public void extensionParcelRoundTrip() {
        Bundle bundle = new Bundle();
        bundle.putString("scope", "email");
        a_2 original = new a_2(new com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension() {
            public int getExtensionType() { return 7; }
            public Bundle toBundle() { return bundle; }
            public java.util.List<com.google.android.gms.common.api.Scope> getImpliedScopes() { return null; }
        });
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        a_2 copy = a_2.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(7, copy.B());
        Parcel again = Parcel.obtain();
        copy.writeToParcel(again, 0);
        again.setDataPosition(0);
        assertEquals(7, a_2.CREATOR.createFromParcel(again).B());
        again.recycle();
    }
}
