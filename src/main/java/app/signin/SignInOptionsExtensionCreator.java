package app.signin;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.internal.GoogleSignInOptionsExtensionParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.lang.reflect.Constructor;

/**
 * Rebuilds GoogleSignInOptionsExtensionParcelable from an object header followed by id-tagged
 * fields, in any order.
 */
public final class SignInOptionsExtensionCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {

        // The returned value is the object's end position, and fields are read until the parcel
        // reaches it.
        int parcel_value = SafeParcelReader.validateObjectHeader(parcel);
        int parcel_data = 0;
        Bundle parcel_object = null;
        // Fields absent from the parcel keep these defaults of 0, 0 and null.
        int parcel_position = 0;

        while (parcel.dataPosition() < parcel_value) {

            int parcel_tempData = SafeParcelReader.readHeader(parcel);

            switch (SafeParcelReader.getFieldId(parcel_tempData)) {
                case 1:
                    parcel_data = SafeParcelReader.readInt(parcel, parcel_tempData);
                    break;
                case 2:
                    parcel_position = SafeParcelReader.readInt(parcel, parcel_tempData);
                    break;
                case 3:
                    parcel_object = SafeParcelReader.createBundle(parcel, parcel_tempData);
                    break;
                default:
                    // Unknown field ids are skipped rather than failing, so extra fields from a
                    // newer writer still parse.
                    SafeParcelReader.skipUnknownField(parcel, parcel_tempData);
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, parcel_value);
        // The library keeps its (version, type, bundle) constructor package-private.
        try {
            Constructor<GoogleSignInOptionsExtensionParcelable> constructor = GoogleSignInOptionsExtensionParcelable.class
                    .getDeclaredConstructor(int.class, int.class, Bundle.class);
            constructor.setAccessible(true);
            return constructor.newInstance(parcel_data, parcel_position, parcel_object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // Create a new Signin extension array
    @Override
    public final Object[] newArray(int s) {
        return new GoogleSignInOptionsExtensionParcelable[s];
    }

}
