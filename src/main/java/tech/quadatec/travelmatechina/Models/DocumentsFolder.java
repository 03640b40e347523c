package tech.quadatec.travelmatechina.Models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.List;

/**
 * Rows of the "documents_folders" table. documents_folders_id is the local generated key, and id
 * is the server's. documents only arrives with the server's answer and is not stored here.
 */
@DatabaseTable(tableName = "documents_folders")
public class DocumentsFolder {
    @DatabaseField(generatedId = true)
    private int documents_folders_id;
    @DatabaseField
    private int id;
    @DatabaseField
    private String pin;
    @DatabaseField
    private String title;
    @DatabaseField
    private String code;
    @DatabaseField
    private Date updated_at;

    private List<Document> documents;

    public DocumentsFolder() {}

    public int getId() { return id; }

    public String getPin() { return pin; }

    public void setPin(String pin) { this.pin = pin; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getCode() { return code; }

    public void setCode(String code) { this.code = code; }

    public List<Document> getDocuments() { return documents; }
}
