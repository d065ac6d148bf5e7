/*
 * Rebuilds a GoogleSignInOptionsExtensionParcelable from a safe-parcel by reading fields in any
 * order until the object's end position. Unlisted ids are skipped, so a parcel written with extra
 * fields still parses.
 */
package com.google.android.gms.auth.api.signin.b;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads what GoogleSignInOptionsExtensionParcelable.writeToParcel writes: fields 1 (version), 2
 * (type) and 3 (bundle) inside one object header; unknown fields are skipped.
 */
public class GoogleSignInOptionsExtensionCreator implements Parcelable.Creator<GoogleSignInOptionsExtensionParcelable> {
    @Override
    public GoogleSignInOptionsExtensionParcelable createFromParcel(Parcel parcel) {
        // Returns the position where this object's data ends; the loop below must stop exactly
        // there.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Defaults for absent fields: a parcel without field 3 yields a null bundle, and one
        // without field 2 yields type 0.
        int versionCode = 0;
        int type = 0;
        Bundle bundle = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            // Each header packs a field id and a size; switching on the id lets the fields arrive
            // in any order.
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    type = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    bundle = SafeParcelReader.createBundle(parcel, header);
                    break;
                default:
                    // Advances past the field by its size from the header, so an unknown id does
                    // not desynchronise the reads that follow.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Fails when the read position does not land exactly on end, so a truncated or overrun
        // object is rejected instead of returned half-read.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new GoogleSignInOptionsExtensionParcelable(versionCode, type, bundle);
    }

    @Override
    public GoogleSignInOptionsExtensionParcelable[] newArray(int size) {
        // Gives an array of nulls of the requested size, as Parcelable.Creator requires.
        return new GoogleSignInOptionsExtensionParcelable[size];
    }
}
