/*
 * Maps a row of the promotions table for a shop. Besides a title, description and link, it carries
 * a code, a discount and a telephone as strings, plus an image with its size and an optional media
 * gallery that is not a column.
 */
package tech.quadatec.travelmatechina.Models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = "promotions")
public class Promotion {
    /**
     * Primary key generated by ORMLite, separate from id, which getId returns.
     */
    @DatabaseField(generatedId = true)
    private int promotion_id;
    @DatabaseField
    private int id;
    @DatabaseField
    private int shop_id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String description;
    @DatabaseField
    private String link;
    @DatabaseField
    private String code;
    /**
     * Kept as a String, so any amount or percentage is shown as stored and never computed on.
     */
    @DatabaseField
    private String discount;
    @DatabaseField
    private String image;
    @DatabaseField
    private int image_width;
    @DatabaseField
    private int image_height;
    @DatabaseField
    private String telephone;
    @DatabaseField
    private int sort;
    @DatabaseField
    private int is_active;

    /**
     * Has no DatabaseField annotation, so ORMLite neither stores nor loads it. It stays null
     * unless something else fills it.
     */
    private List<Media> gallery;

    public Promotion() {}

    /**
     * False both when the gallery is null and when it is empty, so a caller can check this before
     * calling getGallery.
     */
    public Boolean hasMedia() {
        return gallery != null && gallery.size() > 0;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() { return description; }

    public String getLink() {
        return link;
    }

    public String getDiscount() { return discount; }

    public String getImage() { return image; }

    public int getImageWidth() { return image_width; }

    public int getImageHeight() { return image_height; }

    public String getTelephone() { return telephone; }

    public List<Media> getGallery() {
        return gallery;
    }
}
