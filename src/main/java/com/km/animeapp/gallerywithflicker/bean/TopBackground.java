/*
 * A Parcelable with no state: writeToParcel writes nothing and the Parcel constructor reads
 * nothing, so unparcelling always yields a fresh empty instance.
 */
package com.km.animeapp.gallerywithflicker.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class TopBackground implements Parcelable {
    public TopBackground() {
    }

    public TopBackground(Parcel in) {
    }

    public static final Creator<TopBackground> CREATOR = new Creator<TopBackground>() {
        @Override
        public TopBackground createFromParcel(Parcel in) {
            return new TopBackground(in);
        }

        @Override
        public TopBackground[] newArray(int size) {
            return new TopBackground[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so the contents mask is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
