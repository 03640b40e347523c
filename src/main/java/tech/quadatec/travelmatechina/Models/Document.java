/*
 * Maps a row of the documents table describing a titled file with its URL, size and timestamps.
 * Only some columns have getters, and getFormattedDate renders updated_at for display.
 */
package tech.quadatec.travelmatechina.Models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DateFormat;
import java.util.Date;

@DatabaseTable(tableName = "documents")
public class Document {
    /**
     * Primary key generated by ORMLite. It is separate from id, which getId returns.
     */
    @DatabaseField(generatedId = true)
    private int documents_id;
    @DatabaseField
    private int id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String file_name;
    @DatabaseField
    private String file_url;
    @DatabaseField
    private int size;
    @DatabaseField
    private Date updated_at;
    @DatabaseField
    private String model;
    @DatabaseField
    private int model_id;
    @DatabaseField
    private String collection;
    @DatabaseField
    private int sort;
    @DatabaseField
    private String file_ext;
    @DatabaseField
    private Date created_at;
    @DatabaseField
    private int is_active;

    public int getId() {
        return id;
    }

    public int getModelId() {  return model_id;  }

    public String getTitle() {
        return title;
    }

    public String getFileName() { return file_name; }

    public String getFileUrl() {
        return file_url;
    }

    public int getSize() { return size; }

    /**
     * Formats updated_at in the device locale's SHORT date style, a compact numeric day, month and
     * year in that locale's order. updated_at must be set before this is called.
     */
    public String getFormattedDate() {
        return DateFormat.getDateInstance(DateFormat.SHORT).format(updated_at);
    }
}
