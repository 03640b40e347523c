/*
 * Maps one row of the services table to an object through ORMLite annotations and exposes it
 * through read-only getters. The gallery list carries no @DatabaseField, so ORMLite neither stores
 * nor loads it, and hasMedia reports on that list alone.
 */
package tech.quadatec.travelmatechina.Models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = "services")
public class Service {

    /**
     * ORMLite assigns service_id on insert because of generatedId; it is a separate column from
     * id, which is the value getId returns.
     */
    @DatabaseField(generatedId = true) private int service_id;
    @DatabaseField private int id;
    @DatabaseField private int shop_id;
    @DatabaseField private int sort;
    @DatabaseField private int is_active;
    @DatabaseField private String title;
    @DatabaseField private String description;
    @DatabaseField private String link;
    @DatabaseField private String image;
    @DatabaseField private int image_width;
    @DatabaseField private int image_height;
    @DatabaseField private String telephone;

    /**
     * Not a database column, so a Service read through ORMLite has this list null.
     */
    private List<Media> gallery;

    /**
     * A null gallery and an empty gallery both give false; only a list with at least one Media
     * gives true.
     */
    public Boolean hasMedia() {
        if(gallery != null) {
            return gallery.size() > 0;
        }
        return false;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    public String getImage() {
        return image;
    }

    public int getImageWidth() {
        return image_width;
    }

    public int getImageHeight() {
        return image_height;
    }

    public String getTelephone() {
        return telephone;
    }

    public List<Media> getGallery() {
        return gallery;
    }
}
