package com.google.android.gms.auth.api.signin.b;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

@SafeParcelable.Class(creator = "GoogleSignInOptionsExtensionCreator")
public class a_2 extends AbstractSafeParcelable {
    @NonNull
    public static final Parcelable.Creator<a_2> CREATOR = new d_2();
    /**
     * Field id 1 holds the version; the public constructor always passes 1.
     */
    @SafeParcelable.VersionField(id = 1)
    final int l5;
    @SafeParcelable.Field(getter = "getType", id = 2)
    private int m5;
    @SafeParcelable.Field(getter = "getBundle", id = 3)
    private Bundle n5;

    @SafeParcelable.Constructor
    a_2(@SafeParcelable.Param(id = 1) int versionCode, @SafeParcelable.Param(id = 2) int type, @SafeParcelable.Param(id = 3) Bundle bundle) {
        this.l5 = versionCode;
        this.m5 = type;
        this.n5 = bundle;
    }

    @KeepForSdk
    public int B() {
        return this.m5;
    }

    @Override
    public final void writeToParcel(@NonNull Parcel parcel, int flags) {
        // Every field is written between opening the header and the closing call with its start
        // position; ids 1 to 3 match the field annotations.
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.l5);
        SafeParcelWriter.writeInt(parcel, 2, B());
        SafeParcelWriter.writeBundle(parcel, 3, this.n5, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }

    /**
     * Copies the extension's type and bundle and tags them with version 1.
     */
    public a_2(@NonNull GoogleSignInOptionsExtension extension) {
        this(1, extension.getExtensionType(), extension.toBundle());
    }
}
