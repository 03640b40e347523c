/*
 * Pairs a user id with a language in one user_settings row; with no setters, values are set only
 * through the two-argument constructor or by ORMLite when it reads a row.
 */
package tech.quadatec.travelmatechina.Models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The language a user chose, one row per user in "user_settings".
 */
@DatabaseTable(tableName = "user_settings")
public class UserSettings {
    @DatabaseField(generatedId = true)
    private int user_settings_id;
    @DatabaseField
    private int user_id;
    @DatabaseField
    private String lang;

    public UserSettings() {}

    public UserSettings(int user_id, String lang) {
        this.user_id = user_id;
        this.lang = lang;
    }

    public int getUserId() { return user_id; }

    public String getLang() { return lang; }
}
