/*
 * Maps one permissions row: ORMLite reads and writes the fields, and the three-argument
 * constructor builds a new entry whose generated key stays 0 until the row is created.
 */
package tech.quadatec.travelmatechina.Models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An ACL entry of the current shop, such as documents/view, with 1 for allowed.
 */
@DatabaseTable(tableName = "permissions")
public class Permission {
    @DatabaseField(generatedId = true)
    private int permission_id;
    @DatabaseField
    private String domain;
    @DatabaseField
    private String action;
    @DatabaseField
    private int value;

    /**
     * ORMLite needs this no-argument constructor to build the rows it reads.
     */
    public Permission() {}

    public Permission(String domain, String action, int value) {
        this.domain = domain;
        this.action = action;
        this.value = value;
    }

    public String getDomain() { return domain; }

    public void setDomain(String domain) { this.domain = domain; }

    public String getAction() { return action; }

    public void setAction(String action) { this.action = action; }

    public int getValue() { return value; }

    public void setValue(int value) { this.value = value; }
}
