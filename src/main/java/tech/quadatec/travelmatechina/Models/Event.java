/*
 * Maps a row of the events table for a shop, with its title, description, link, image and image
 * size. It also holds an optional media gallery that is not a table column.
 */
package tech.quadatec.travelmatechina.Models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = "events")
public class Event {
    /**
     * Primary key generated by ORMLite, kept apart from id, which getId returns.
     */
    @DatabaseField(generatedId = true)
    private int event_id;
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
    private String image;
    @DatabaseField
    private int image_width;
    @DatabaseField
    private int image_height;
    @DatabaseField
    private int sort;
    @DatabaseField
    private int is_active;

    /**
     * Has no DatabaseField annotation, so ORMLite neither stores nor loads it. It stays null
     * unless something else fills it.
     */
    private List<Media> gallery;

    public Event() {}

    /**
     * False both when the gallery is null and when it is empty, so callers can test this before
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

    public String getImage() { return image; }

    public int getImageWidth() { return image_width; }

    public int getImageHeight() { return image_height; }

    public List<Media> getGallery() {
        return gallery;
    }
}
