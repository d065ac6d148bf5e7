package com.google.android.gms.auth.api.signin.b;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.j0;

@com.google.android.gms.common.internal.l0.d_2.a_2(creator = "GoogleSignInOptionsExtensionCreator")
public class a_2 extends com.google.android.gms.common.internal.l0.a_2 {
    @j0
    public static final Parcelable.Creator<a_2> CREATOR = new d_2();
    /**
     * Field id 1 holds the version; the public constructor always passes 1.
     */
    @com.google.android.gms.common.internal.l0.d_2.g(id = 1)
    final int l5;
    @com.google.android.gms.common.internal.l0.d_2.c_2(getter = "getType", id = 2)
    private int m5;
    @com.google.android.gms.common.internal.l0.d_2.c_2(getter = "getBundle", id = 3)
    private Bundle n5;

    @com.google.android.gms.common.internal.l0.d_2.b_2
    a_2(@com.google.android.gms.common.internal.l0.d_2.e(id = 1) int versionCode, @com.google.android.gms.common.internal.l0.d_2.e(id = 2) int type, @com.google.android.gms.common.internal.l0.d_2.e(id = 3) Bundle bundle) {
        this.l5 = versionCode;
        this.m5 = type;
        this.n5 = bundle;
    }

    @com.google.android.gms.common.annotation.a_2
    public int B() {
        return this.m5;
    }

    @Override
    public final void writeToParcel(@j0 Parcel parcel, int flags) {
        // Every field is written between opening the header and the closing call with its start
        // position; ids 1 to 3 match the field annotations.
        int headerStart = com.google.android.gms.common.internal.l0.c_2.a(parcel);
        com.google.android.gms.common.internal.l0.c_2.F(parcel, 1, this.l5);
        com.google.android.gms.common.internal.l0.c_2.F(parcel, 2, B());
        com.google.android.gms.common.internal.l0.c_2.k(parcel, 3, this.n5, false);
        com.google.android.gms.common.internal.l0.c_2.b(parcel, headerStart);
    }

    /**
     * Copies the extension's type and bundle and tags them with version 1.
     */
    public a_2(@j0 com.google.android.gms.auth.api.signin.a_2 extension) {
        this(1, extension.a(), extension.c());
    }
}
