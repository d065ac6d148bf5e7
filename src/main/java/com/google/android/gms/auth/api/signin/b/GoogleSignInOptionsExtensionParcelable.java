/*
 * Wraps a sign-in options extension as a version number, an int type and a Bundle so that it can
 * travel in a Parcel. writeToParcel writes ids 1 to 3 inside one object header, and
 * GoogleSignInOptionsExtensionCreator reads the same ids back, so the ids in the annotations, the
 * writer and the creator must stay in step. The public constructor copies an extension's type and
 * bundle, while the package-private one rebuilds an instance from parsed fields.
 */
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
public class GoogleSignInOptionsExtensionParcelable extends AbstractSafeParcelable {
    /**
     * The platform finds the creator by this static field's name; it must stay public and named
     * CREATOR.
     */
    @NonNull
    public static final Parcelable.Creator<GoogleSignInOptionsExtensionParcelable> CREATOR = new GoogleSignInOptionsExtensionCreator();
    /**
     * Field id 1 holds the version; the public constructor always passes 1.
     */
    @SafeParcelable.VersionField(id = 1)
    final int versionCode;
    @SafeParcelable.Field(getter = "getType", id = 2)
    private int type;
    @SafeParcelable.Field(getter = "getBundle", id = 3)
    private Bundle bundle;

    /**
     * Used by GoogleSignInOptionsExtensionCreator; it stores the bundle reference without copying
     * it.
     */
    @SafeParcelable.Constructor
    GoogleSignInOptionsExtensionParcelable(@SafeParcelable.Param(id = 1) int versionCode, @SafeParcelable.Param(id = 2) int type, @SafeParcelable.Param(id = 3) Bundle bundle) {
        this.versionCode = versionCode;
        this.type = type;
        this.bundle = bundle;
    }

    @KeepForSdk
    public int getType() {
        return this.type;
    }

    @Override
    public final void writeToParcel(@NonNull Parcel parcel, int flags) {
        // Every field is written between opening the header and the closing call with its start
        // position; ids 1 to 3 match the field annotations.
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.versionCode);
        // Goes through getType rather than the field, matching the getter named in the annotation.
        SafeParcelWriter.writeInt(parcel, 2, getType());
        // With writeNull false, a null bundle writes nothing for id 3, so the creator then leaves
        // bundle at its null default.
        SafeParcelWriter.writeBundle(parcel, 3, this.bundle, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }

    /**
     * Copies the extension's type and bundle and tags them with version 1.
     */
    public GoogleSignInOptionsExtensionParcelable(@NonNull GoogleSignInOptionsExtension extension) {
        // Whatever the extension returns from toBundle is stored as-is, including null.
        this(1, extension.getExtensionType(), extension.toBundle());
    }
}
