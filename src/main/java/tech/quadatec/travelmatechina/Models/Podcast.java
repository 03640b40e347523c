/*
 * Describes a podcast in three forms: an ORMLite row in the podcasts table, a Parcelable passed
 * between Android components, and JSON through Gson. Each form carries a different set of fields.
 * The Parcel holds id through musement_link but not podcast_id, download_status, likes, user or
 * rating. Gson also writes the plain fields downloading, downloadId and downloadProgress.
 * getFormattedFileName links a podcast to the user held by PreferencesManager.
 */
package tech.quadatec.travelmatechina.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;

@DatabaseTable(tableName = "podcasts")
public class Podcast implements Parcelable, Serializable {
    /**
     * Primary key generated by ORMLite, separate from id, which the constructors and the Parcel
     * carry.
     */
    @DatabaseField(generatedId = true)
    private int podcast_id;
    @DatabaseField
    private int id;
    @DatabaseField
    private int location_id;
    @DatabaseField
    private String lang;
    @DatabaseField
    private String code;
    @DatabaseField
    private String name;
    @DatabaseField
    private String description;
    @DatabaseField
    private String image_url;
    @DatabaseField
    private String cover_image_url;
    @DatabaseField
    private String podcast;
    @DatabaseField
    private String podcast_url;
    @DatabaseField
    private String podcast_size;
    @DatabaseField
    private String podcast_length;
    /**
     * Stored column that only setDownloadStatus writes. No getter reads it here, and it does not
     * travel in the Parcel.
     */
    @DatabaseField
    private int download_status;
    @DatabaseField
    private String podcast_last_modified;
    @DatabaseField
    private int sort;
    @DatabaseField
    private int is_active;
    @DatabaseField
    private String share_link;
    @DatabaseField
    private String musement_link;
    @DatabaseField
    private int is_social;
    @DatabaseField
    private int likes;
    /**
     * A String column that getAuthor returns. It is not the User model.
     */
    @DatabaseField
    private String user;
    @DatabaseField
    private int is_free;
    @DatabaseField
    private float rating;

    /**
     * These three fields have no DatabaseField annotation, so they are not persisted. downloadId
     * stays -1 and progress stays 0 until something sets them.
     */
    private Boolean downloading = false;
    private int downloadId = -1;
    private int downloadProgress = 0;

    public Podcast() {}

    /**
     * Sets every column except download_status, likes, user and rating, which keep their defaults
     * of 0 or null.
     */
    public Podcast(int id, int location_id, String lang, String code, String name, String description, String image_url, String cover_image_url, String podcast, String podcast_url, String podcast_size, String podcast_length, String podcast_last_modified, int sort, int is_active, int is_social, int is_free, String share_link, String musement_link){
        this.id = id;
        this.location_id = location_id;
        this.lang = lang;
        this.code = code;
        this.name = name;
        this.description = description;
        this.image_url = image_url;
        this.cover_image_url = cover_image_url;
        this.podcast = podcast;
        this.podcast_url = podcast_url;
        this.podcast_size = podcast_size;

        this.podcast_length = podcast_length;
        this.podcast_last_modified = podcast_last_modified;

        this.sort = sort;
        this.is_active = is_active;

        this.is_social = is_social;
        this.is_free = is_free;

        this.share_link = share_link;
        this.musement_link = musement_link;
    }

    /**
     * Reads nineteen values in the exact order writeToParcel writes them. Changing the order on
     * one side only would misplace every later field.
     */
    public Podcast(Parcel in) {
        id = in.readInt();
        location_id = in.readInt();
        lang = in.readString();
        code = in.readString();
        name = in.readString();
        description = in.readString();
        image_url = in.readString();
        cover_image_url = in.readString();
        podcast = in.readString();
        podcast_url = in.readString();
        podcast_size = in.readString();
        podcast_length = in.readString();
        podcast_last_modified = in.readString();
        sort = in.readInt();
        is_active = in.readInt();
        is_social = in.readInt();
        is_free = in.readInt();
        share_link = in.readString();
        musement_link = in.readString();
    }

    public static final Creator<Podcast> CREATOR = new Creator<Podcast>() {
        @Override
        public Podcast createFromParcel(Parcel in) {
            return new Podcast(in);
        }

        @Override
        public Podcast[] newArray(int size) {
            return new Podcast[size];
        }
    };

    /**
     * Writes nineteen values, and the Parcel constructor reads them back in this same order.
     * likes, rating and user are left out, so they come back as 0 or null after a round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(location_id);
        dest.writeString(lang);
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(image_url);
        dest.writeString(cover_image_url);
        dest.writeString(podcast);
        dest.writeString(podcast_url);
        dest.writeString(podcast_size);
        dest.writeString(podcast_length);
        dest.writeString(podcast_last_modified);
        dest.writeInt(sort);
        dest.writeInt(is_active);
        dest.writeInt(is_social);
        dest.writeInt(is_free);
        dest.writeString(share_link);
        dest.writeString(musement_link);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Gson writes every non-static field, including the in-memory download fields. Fields left
     * null are dropped by default.
     */
    public String jsonify() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Gson creates the object with the no-arg constructor, so field initializers run. A JSON
     * string without downloading or downloadId therefore gives false and -1.
     */
    public static Podcast jsonToPodcastModel(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, Podcast.class);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLocationId() {
        return location_id;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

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

    public String getImageUrl(){
        return image_url;
    }

    public String getPodcast(){
        return podcast;
    }

    public String getPodcastUrl(){
        return podcast_url;
    }

    public String getPodcastLength() { return podcast_length; }

    public int getIsActive() { return is_active; }

    /**
     * Returns a boxed Boolean. It starts as false but becomes null if setDownloading is given
     * null.
     */
    public Boolean getDownloading() { return downloading; }

    public void setDownloading(Boolean downloading) { this.downloading = downloading; }

    public void setDownloadId(int downloadId) { this.downloadId = downloadId; }

    public int getDownloadId() { return downloadId; }

    /**
     * Joins the user id, an underscore and the podcast field. For example, user 42 with podcast
     * "a.mp3" gives "42_a.mp3". The same podcast therefore gets a different name for each user id,
     * and the method needs PreferencesManager to hold a user.
     */
    public String getFormattedFileName() {
        User user = PreferencesManager.getInstance().getUser();
        return user.getId() + "_" + this.podcast;
    }

    public void setDownloadStatus(int status) { this.download_status = status;  }

    public String getPodcastSize() { return podcast_size; }

    public int getIsSocial() { return is_social; }

    public String getPodcastLastModified() { return podcast_last_modified; }

    public void setLikes(int likes) { this.likes = likes; }

    public int getLikes() { return likes; }

    /**
     * Returns the user column as a plain String.
     */
    public String getAuthor() { return user; }

    public String getShareLink() { return share_link; }

    public float getRating() { return rating; }

    public void setRating(float rating) { this.rating = rating; }

    public String getMusementLink() { return musement_link; }
}
