package tech.quadatec.travelmatechina.Models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A setting the server hands out by key, such as API_PURCHASE_DURATION.
 */
@DatabaseTable(tableName = "application_settings")
public class ApplicationSettings {
    @DatabaseField(generatedId = true)
    private int application_settings_id;
    @DatabaseField
    private String key;
    @DatabaseField
    private String value;

    public ApplicationSettings() {}

    public String getKey() { return key; }

    public String getValue() { return value; }
}
