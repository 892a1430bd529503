package app.signin;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelReader;

import com.google.android.gms.auth.api.signin.internal.GoogleSignInOptionsExtensionParcelable;

/**
 * Rebuilds GoogleSignInOptionsExtensionParcelable from an object header followed by id-tagged
 * fields, in any order.
 */
public final class SignInOptionsExtensionCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {

        // The returned value is the object's end position, and fields are read until the parcel
        // reaches it.
        int parcel_value = ParcelReader.readObjectHeader(parcel);
        int parcel_data = 0;
        Bundle parcel_object = null;
        // Fields absent from the parcel keep these defaults of 0, 0 and null.
        int parcel_position = 0;

        while (parcel.dataPosition() < parcel_value) {

            int parcel_tempData = ParcelReader.readHeader(parcel);

            switch (ParcelReader.getFieldId(parcel_tempData)) {
                case 1:
                    parcel_data = ParcelReader.readInt(parcel, parcel_tempData);
                    break;
                case 2:
                    parcel_position = ParcelReader.readInt(parcel, parcel_tempData);
                    break;
                case 3:
                    parcel_object = ParcelReader.readBundle(parcel, parcel_tempData);
                    break;
                default:
                    // Unknown field ids are skipped rather than failing, so extra fields from a
                    // newer writer still parse.
                    ParcelReader.skipField(parcel, parcel_tempData);
            }
        }

        ParcelReader.ensureAtEnd(parcel, parcel_value);
        return new GoogleSignInOptionsExtensionParcelable(parcel_data, parcel_position, parcel_object);
    }

    // Create a new Signin extension array
    @Override
    public final Object[] newArray(int s) {
        return new GoogleSignInOptionsExtensionParcelable[s];
    }

}
