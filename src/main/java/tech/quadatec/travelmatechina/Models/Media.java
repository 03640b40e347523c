/*
 * Maps a row of the media table describing one file, such as a gallery image, with its URL, thumb
 * and image size. Only the URL and dimensions have getters.
 */
package tech.quadatec.travelmatechina.Models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "media")
public class Media {
    /**
     * Primary key generated by ORMLite, separate from id.
     */
    @DatabaseField(generatedId = true)
    private int media_id;
    @DatabaseField
    private int id;
    @DatabaseField
    private String model;
    @DatabaseField
    private int model_id;
    @DatabaseField
    private String collection;
    @DatabaseField
    private String title;
    @DatabaseField
    private String file_name;
    @DatabaseField
    private String file_url;
    @DatabaseField
    private int size;
    @DatabaseField
    private int sort;
    @DatabaseField
    private String file_ext;
    @DatabaseField
    private int is_active;
    @DatabaseField
    private String thumb;
    @DatabaseField
    private int image_width;
    @DatabaseField
    private int image_height;

    public Media() {}

    /**
     * Wraps a bare URL. Every other field keeps its default, so the width and height read as 0.
     */
    public Media(String file_url){
        this.file_url = file_url;
    }

    public String getFileUrl() {
        return file_url;
    }

    public int getImageWidth() {
        return image_width;
    }

    public int getImageHeight() {
        return image_height;
    }
}
