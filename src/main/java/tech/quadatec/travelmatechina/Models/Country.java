package tech.quadatec.travelmatechina.Models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Rows of the "countries" table, seeded from the res/raw/country_*.json files, one row per
 * country and language.
 */
@DatabaseTable(tableName = "countries")
public class Country {
    @DatabaseField(generatedId = true)
    private int country_id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String iso_code;
    @DatabaseField
    private String lang;
    @DatabaseField
    private int is_active;

    public Country() {}

    public String getName() { return name; }

    public String getIsoCode() { return iso_code; }

    public int getIsActive() { return is_active; }

    public void setLang(String lang) { this.lang = lang; }
}
