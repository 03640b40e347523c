/*
 * Holds the app's settings (pin, shop id, tour id, unit, language and a guest flag) and passes
 * them between Android components as a Parcel. Values are set only through the two constructors,
 * since there are no setters. The Parcel constructor must read fields in the same order that
 * writeToParcel writes them.
 */
package tech.quadatec.travelmatechina.Models;

import android.os.Parcel;
import android.os.Parcelable;

public class ApplicationConfiguration implements Parcelable {
    private String pin;
    private int shopId;
    private int tourId;
    private String unit;
    private String lang;
    private int is_guest_allowed;

    public ApplicationConfiguration(String pin, int shopId, int tourId, String unit, String lang, int is_guest_allowed){
        this.pin = pin;
        this.shopId = shopId;
        this.tourId = tourId;
        this.unit = unit;
        this.lang = lang;
        this.is_guest_allowed = is_guest_allowed;
    }

    /**
     * Reads pin, shopId, tourId, unit, lang and is_guest_allowed in the order writeToParcel writes
     * them. Reordering either side would shift every later value into the wrong field.
     */
    public ApplicationConfiguration(Parcel in) {
        pin = in.readString();
        shopId = in.readInt();
        tourId = in.readInt();
        unit = in.readString();
        lang = in.readString();
        is_guest_allowed = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pin);
        dest.writeInt(shopId);
        dest.writeInt(tourId);
        dest.writeString(unit);
        dest.writeString(lang);
        dest.writeInt(is_guest_allowed);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Android looks up this static field to rebuild instances from a Parcel, and it hands each
     * Parcel to the Parcel constructor.
     */
    public static final Creator<ApplicationConfiguration> CREATOR = new Creator<ApplicationConfiguration>() {
        @Override
        public ApplicationConfiguration createFromParcel(Parcel in) {
            return new ApplicationConfiguration(in);
        }

        @Override
        public ApplicationConfiguration[] newArray(int size) {
            return new ApplicationConfiguration[size];
        }
    };

    public String getPin() {
        return pin;
    }

    public int getShopId() {
        return shopId;
    }

    public int getTourId() {
        return tourId;
    }

    public String getUnit() {
        return unit;
    }

    public String getLang() {
        return lang;
    }

    /**
     * Returns the stored int flag as is, with no conversion to a boolean.
     */
    public int getIsGuestAllowed() { return is_guest_allowed; }
}
