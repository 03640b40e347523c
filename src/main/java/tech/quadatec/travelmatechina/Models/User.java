/*
 * Models the signed-in user for both ORMLite and Gson, so the table rows and the JSON text share
 * one set of fields. jsonToUserModel and jsonify convert in both directions with a fresh Gson on
 * each call, and every field, jwt and server_time included, takes part in both.
 */
package tech.quadatec.travelmatechina.Models;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Rows of the "users" table, keyed on the server's id. The same object travels as JSON in the
 * preferences and in the server's answers, so field names are the JSON keys.
 */
@DatabaseTable(tableName = "users")
public class User {
    /**
     * Not generated: the row key is whatever id the object holds, so a User built with the
     * six-argument constructor has 0 until setId is called.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String first_name;
    @DatabaseField
    private String last_name;
    @DatabaseField
    private String email;
    @DatabaseField
    private String password;
    @DatabaseField
    private String gender;
    @DatabaseField
    private String lang;
    @DatabaseField
    private String unit;
    @DatabaseField
    private String jwt;
    @DatabaseField
    private String server_time;

    public User() {}

    /**
     * Leaves id at 0 and unit, jwt and server_time at null.
     */
    public User(String first_name, String last_name, String email, String password, String gender, String lang) {
        this.first_name = first_name;
        this.last_name = last_name;
        this.email = email;
        this.password = password;
        this.gender = gender;
        this.lang = lang;
    }

    /**
     * An empty or unreadable text gives null.
     */
    public static User jsonToUserModel(String json) {
        try {
            return new Gson().fromJson(json, User.class);
        } catch (Exception e) {
            return null;
        }
    }

    public String jsonify() {
        return new Gson().toJson(this);
    }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public String getFirstName() { return first_name; }

    public String getLastName() { return last_name; }

    /**
     * Plain concatenation joins a null part as the text "null", so first_name "Li" with a null
     * last_name gives "Li null".
     */
    public String getFullName() { return first_name + " " + last_name; }

    public String getEmail() { return email; }

    public String getPassword() { return password; }

    public String getGender() { return gender; }

    public String getLang() { return lang; }

    public String getUnit() { return unit; }

    public void setUnit(String unit) { this.unit = unit; }

    public String getJWT() { return jwt; }

    public String getServerTime() { return server_time; }

    public void setServerTime(String server_time) { this.server_time = server_time; }
}
