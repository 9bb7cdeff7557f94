/*
 * An immutable value of four public final fields that travels between screens as a Parcel:
 * writeToParcel flattens it and CREATOR rebuilds it through the private Parcel constructor.
 */
package com.elvalio.itelmobiledialer.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One country of CountryData: English name, dialing code without "+", upper-case ISO 3166 code and
 * its flag drawable. Parcelable so CountrySelectionActivity can return it under "KEY_COUNTRY".
 */
public class Country implements Parcelable {
    public final String name;
    public final String dialCode;
    public final String isoCode;
    public final int flagResId;

    public Country(String name, String dialCode, String isoCode, int flagResId) {
        this.name = name;
        this.dialCode = dialCode;
        this.isoCode = isoCode;
        this.flagResId = flagResId;
    }

    /**
     * Reads the three strings and the int in exactly the order writeToParcel writes them; a change
     * to one order must be made in the other, or the fields come back swapped.
     */
    private Country(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readInt());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(dialCode);
        dest.writeString(isoCode);
        dest.writeInt(flagResId);
    }

    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };
}
