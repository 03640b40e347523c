/*
 * Describes a city both as an ORMLite row in the cities table and as a Parcelable and Serializable
 * value. Several int columns act as 0/1 flags, and Boolean helpers read the coming-soon and free
 * flags. The Parcel form carries id through is_free but not city_id or lang, so a City rebuilt
 * from a Parcel has those fields at their defaults.
 */
package tech.quadatec.travelmatechina.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "cities")
public class City implements Parcelable, Serializable {
    /**
     * Primary key that ORMLite fills in on insert, kept separate from id below.
     */
    @DatabaseField(generatedId = true)
    private int city_id;
    /**
     * Separate identifier carried by the constructors and the Parcel, unlike city_id.
     */
    @DatabaseField
    private int id;
    @DatabaseField
    private String country_code;
    @DatabaseField
    private String name;
    @DatabaseField
    private String description;
    @DatabaseField
    private String image_url;
    @DatabaseField
    private String cover_image_url;
    /**
     * Stored as an int. getIsActive returns it raw, with no Boolean helper.
     */
    @DatabaseField
    private int is_active;
    @DatabaseField
    private String lang;

    @DatabaseField
    private String share_link;

    @DatabaseField
    private String musement_link;

    @DatabaseField
    private int is_coming_soon;

    @DatabaseField
    private int is_free;

    public City(){}

    /**
     * Sets every column except city_id, lang and is_free. Those keep 0 or null until the setters
     * change them.
     */
    public City(int id, String country_code, String name, String description, String image_url, String cover_image_url, int is_active, String share_link, String musement_link, int is_coming_soon){
        this.id = id;
        this.country_code = country_code;
        this.name = name;
        this.description = description;
        this.image_url = image_url;
        this.cover_image_url = cover_image_url;
        this.is_active = is_active;
        this.share_link = share_link;
        this.musement_link = musement_link;
        this.is_coming_soon = is_coming_soon;
    }

    /**
     * Reads eleven values in the exact order writeToParcel writes them. is_free comes last here
     * even though the full constructor does not take it.
     */
    public City(Parcel in) {
        id = in.readInt();
        country_code = in.readString();
        name = in.readString();
        description = in.readString();
        image_url = in.readString();
        cover_image_url = in.readString();
        is_active = in.readInt();
        share_link = in.readString();
        musement_link = in.readString();
        is_coming_soon = in.readInt();
        is_free = in.readInt();
    }

    /**
     * This order is the format the Parcel constructor depends on. Adding a field means appending
     * it at the same position on both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(country_code);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(image_url);
        dest.writeString(cover_image_url);
        dest.writeInt(is_active);
        dest.writeString(share_link);
        dest.writeString(musement_link);
        dest.writeInt(is_coming_soon);
        dest.writeInt(is_free);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<City> CREATOR = new Creator<City>() {
        @Override
        public City createFromParcel(Parcel in) {
            return new City(in);
        }

        @Override
        public City[] newArray(int size) {
            return new City[size];
        }
    };

    /**
     * Any place that turns a City into text shows its name. A null name makes this return null.
     */
    @Override
    public String toString() {
        return this.name;
    }

    public int getId(){ return id; }

    public void setId(int id) { this.id = id; }

    public String getCountryCode(){ return country_code; }

    public void setCountryCode(String country_code) { this.country_code = country_code; }

    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getDescription(){
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage(){ return image_url; }

    public void setImage(String image_url) { this.image_url = image_url; }

    public String getCoverImage(){ return cover_image_url; }

    public void setCoverImage(String cover_image_url) { this.cover_image_url = cover_image_url; }

    public int getIsActive() { return is_active; }

    public void setIsActive(int is_active){ this.is_active = is_active; }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getShareLink() {  return share_link; }

    public void setShareLink(String share_link){ this.share_link = share_link; }

    public String getMusementLink() {  return musement_link; }

    public void setMusementLink(String musement_link){ this.musement_link = musement_link; }

    /**
     * Returns true only when the stored value equals 1, so any other value, such as 0, 2 or -1,
     * reads as false. getIsComingSoonRaw returns the int unchanged.
     */
    public Boolean getIsComingSoon() {
        return this.is_coming_soon == 1;
    }
    public int getIsComingSoonRaw() {
        return this.is_coming_soon;
    }

    public void setIsComingSoon(int is_coming_soon) { this.is_coming_soon = is_coming_soon; }

    public int getIsFree() {
        return this.is_free;
    }

    public void setIsFree(int is_free) { this.is_free = is_free; }

    /**
     * Uses the same rule as getIsComingSoon: true only when is_free is exactly 1. getIsFree above
     * returns the raw int.
     */
    public Boolean isFree() {
        return this.is_free == 1;
    }
}
