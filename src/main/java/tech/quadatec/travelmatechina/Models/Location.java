/*
 * Holds one location row that is both stored by ORMLite and passed between Android components.
 * ORMLite fills and saves the annotated fields directly. The Parcel constructor and writeToParcel
 * copy every field except location_id in one fixed order, and CREATOR is how Android rebuilds the
 * object on the receiving side. Java serialization, allowed as well, keeps location_id, so the two
 * ways of passing a Location differ in that one field.
 */
package tech.quadatec.travelmatechina.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Rows of the "locations" table, one per location and language. location_id is the local
 * generated key, while id is the server's identifier carried through the Parcel.
 */
@DatabaseTable(tableName = "locations")
public class Location implements Parcelable, Serializable {
    /**
     * No getter or setter reaches this key, and the Parcel constructor leaves it at 0, so an
     * unparcelled copy does not carry the row it came from.
     */
    @DatabaseField(generatedId = true)
    private int location_id;
    @DatabaseField
    private int id;
    @DatabaseField
    private int category_id;
    @DatabaseField
    private int city_id;
    @DatabaseField
    private String name;
    /**
     * Latitude and longitude are kept as doubles in both the table and the Parcel, so no precision
     * is lost when a Location is passed along.
     */
    @DatabaseField
    private double latitude;
    @DatabaseField
    private double longitude;
    @DatabaseField
    private String cover_image_url;
    @DatabaseField
    private String image_url;
    @DatabaseField
    private String lang;
    @DatabaseField
    private int is_active;
    @DatabaseField
    private int audio_size;
    @DatabaseField
    private int sort;
    @DatabaseField
    private float rating;
    @DatabaseField
    private int download;
    @DatabaseField
    private int view;
    @DatabaseField
    private String share_link;
    @DatabaseField
    private String musement_link;

    public Location() {}

    /**
     * Reads in exactly the order writeToParcel writes, because Parcel values are positional.
     * Adding or moving a field in one method without the other shifts every later value into the
     * wrong field.
     */
    public Location(Parcel in) {
        id = in.readInt();
        category_id = in.readInt();
        city_id = in.readInt();
        name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        cover_image_url = in.readString();
        image_url = in.readString();
        lang = in.readString();
        is_active = in.readInt();
        audio_size = in.readInt();
        sort = in.readInt();
        rating = in.readFloat();
        download = in.readInt();
        view = in.readInt();
        share_link = in.readString();
        musement_link = in.readString();
    }

    /**
     * Each field but location_id is written, in the order the Parcel constructor reads them back;
     * a null in a String field passes through writeString and comes back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(category_id);
        dest.writeInt(city_id);
        dest.writeString(name);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(cover_image_url);
        dest.writeString(image_url);
        dest.writeString(lang);
        dest.writeInt(is_active);
        dest.writeInt(audio_size);
        dest.writeInt(sort);
        dest.writeFloat(rating);
        dest.writeInt(download);
        dest.writeInt(view);
        dest.writeString(share_link);
        dest.writeString(musement_link);
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this through the static field named CREATOR, so it must keep that name;
     * newArray only allocates, with every element null.
     */
    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public int getCategoryId() { return category_id; }

    public void setCategoryId(int category_id) { this.category_id = category_id; }

    public int getCityId() { return city_id; }

    public void setCityId(int city_id) { this.city_id = city_id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public double getLatitude() { return latitude; }

    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }

    public void setLongitude(double longitude) { this.longitude = longitude; }

    public String getCoverImageUrl() { return cover_image_url; }

    public void setCoverImageUrl(String cover_image_url) { this.cover_image_url = cover_image_url; }

    public String getImageUrl() { return image_url; }

    public void setImageUrl(String image_url) { this.image_url = image_url; }

    public String getLang() { return lang; }

    public void setLang(String lang) { this.lang = lang; }

    public int getIsActive() { return is_active; }

    public void setIsActive(int is_active) { this.is_active = is_active; }

    public int getAudioSize() { return audio_size; }

    public void setAudioSize(int audio_size) { this.audio_size = audio_size; }

    public int getSort() { return sort; }

    public void setSort(int sort) { this.sort = sort; }

    public float getRating() { return rating; }

    public void setRating(float rating) { this.rating = rating; }

    public int getDownload() { return download; }

    public void setDownload(int download) { this.download = download; }

    public int getView() { return view; }

    public void setView(int view) { this.view = view; }

    public String getShareLink() { return share_link; }

    public void setShareLink(String share_link) { this.share_link = share_link; }

    public String getMusementLink() { return musement_link; }

    public void setMusementLink(String musement_link) { this.musement_link = musement_link; }
}
