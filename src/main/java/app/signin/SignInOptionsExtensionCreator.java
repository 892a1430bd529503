/*
 * Rebuilds GoogleSignInOptionsExtensionParcelable objects from the safe-parcel format.
 * createFromParcel reads the object header to learn where the object ends and collects fields by
 * id until that position. It then checks that exactly the whole object was consumed and calls the
 * library's constructor through reflection.
 */
package app.signin;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.internal.GoogleSignInOptionsExtensionParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.lang.reflect.Constructor;

public final class SignInOptionsExtensionCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {

        int object_end = SafeParcelReader.validateObjectHeader(parcel);
        // These are the values used when a field is absent from the parcel: version 0, type 0 and
        // no bundle.
        int version_code = 0;
        Bundle bundle = null;
        int type = 0;

        while (parcel.dataPosition() < object_end) {

            int header = SafeParcelReader.readHeader(parcel);

            // Field ids 1, 2 and 3 map to version, type and bundle; any other id is skipped by its
            // encoded size, so extra fields do not break reading.
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    version_code = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    type = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    bundle = SafeParcelReader.createBundle(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        // Throws if the loop stopped anywhere but the object's end position.
        SafeParcelReader.ensureAtEnd(parcel, object_end);
        // The library keeps its (version, type, bundle) constructor package-private.
        try {
            Constructor<GoogleSignInOptionsExtensionParcelable> constructor = GoogleSignInOptionsExtensionParcelable.class
                    .getDeclaredConstructor(int.class, int.class, Bundle.class);
            constructor.setAccessible(true);
            return constructor.newInstance(version_code, type, bundle);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // Create a new Signin extension array
    @Override
    public final Object[] newArray(int size) {
        // Returns an array of the concrete extension type with every slot null.
        return new GoogleSignInOptionsExtensionParcelable[size];
    }

}
