/*
 * Maps one row of the podcast_user table, which pairs a user id with a podcast id, language,
 * social flag and last-modified text. ORMLite uses the empty constructor when reading rows, and
 * the full constructor builds a new row for insertion. Only the user id, podcast id and podcast
 * name have getters and setters.
 */
package tech.quadatec.travelmatechina.Models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "podcast_user")
public class UserDownload {

    /**
     * Generated by ORMLite on create, so the full constructor leaves it at 0.
     */
    @DatabaseField(generatedId = true) private int download_id;
    @DatabaseField private int user_id;
    @DatabaseField private int podcast_id;
    @DatabaseField private String podcast_name;
    @DatabaseField private String lang;
    @DatabaseField private int is_social;
    @DatabaseField private String podcast_last_modified;

    /**
     * ORMLite needs a no-argument constructor to instantiate rows it reads from the table.
     */
    public UserDownload() {}

    /**
     * Sets every column except download_id. That field stays 0 until ORMLite generates it when the
     * object is created in the DAO.
     */
    public UserDownload(
            int user_id,
            int podcast_id,
            String podcast_name,
            String lang,
            int is_social,
            String podcast_last_modified) {
        this.user_id = user_id;
        this.podcast_id = podcast_id;
        this.podcast_name = podcast_name;
        this.lang = lang;
        this.is_social = is_social;
        this.podcast_last_modified = podcast_last_modified;
    }

    public int getUserId() {
        return user_id;
    }

    public void setUserId(int user_id) {
        this.user_id = user_id;
    }

    public int getPodcastId() {
        return podcast_id;
    }

    public void setPodcastId(int podcast_id) {
        this.podcast_id = podcast_id;
    }

    public String getPodcastName() {
        return podcast_name;
    }

    public void setPodcastName(String podcast_name) {
        this.podcast_name = podcast_name;
    }
}
