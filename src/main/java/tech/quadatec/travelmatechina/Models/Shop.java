/*
 * Maps one row of the shops table to an object through ORMLite annotations and exposes read-only
 * getters over its columns. Two helpers build display text: getFormattedContacts joins the
 * telephone and fax columns, and getFormattedAddress joins six of the address columns into two
 * lines. Neither helper writes to any field.
 */
package tech.quadatec.travelmatechina.Models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "shops")
public class Shop {

    /**
     * ORMLite assigns shop_id on insert because of generatedId; getId returns the separate id
     * column instead.
     */
    @DatabaseField(generatedId = true) private int shop_id;
    @DatabaseField private int id;
    @DatabaseField private String code;
    @DatabaseField private String name;
    @DatabaseField private String description;

    @DatabaseField private String telephone;
    @DatabaseField private String fax;
    @DatabaseField private String email;
    @DatabaseField private String website;

    @DatabaseField private float latitude;
    @DatabaseField private float longitude;
    @DatabaseField private String street_number;
    @DatabaseField private String route;
    @DatabaseField private String administrative_area_level_1;
    @DatabaseField private String administrative_area_level_2;
    @DatabaseField private String administrative_area_level_3;
    @DatabaseField private String postal_code;
    @DatabaseField private String country;
    @DatabaseField private String country_code;
    @DatabaseField private String locality;

    @DatabaseField private String logo;
    @DatabaseField private String image;

    @DatabaseField private String url_tripadvisor;
    @DatabaseField private String url_facebook;
    @DatabaseField private String url_instagram;
    @DatabaseField private String url_linkedin;

    @DatabaseField private int is_active;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    public String getTelephone() {
        return telephone;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public String getImage() {
        return image;
    }

    public String getLogo() {
        return logo;
    }

    public String getUrlFacebook() {
        return url_facebook;
    }

    public String getUrlTripadvisor() {
        return url_tripadvisor;
    }

    public String getUrlLinkedin() {
        return url_linkedin;
    }

    public String getUrlInstagram() {
        return url_instagram;
    }

    /**
     * telephone and fax must both be non-null, because equals is called on each. With telephone
     * "123" and fax "" the result is "Tel. 123\n", keeping the trailing newline. With fax "456" as
     * well it is "Tel. 123\nFax. 456".
     */
    public String getFormattedContacts() {
        String finalResult = "";
        if(!telephone.equals("")) {
            finalResult += "Tel. " + telephone + "\n";
        }
        if(!fax.equals("")) {
            finalResult += "Fax. " + fax;
        }
        return finalResult;
    }

    /**
     * Only route, street_number, postal_code, locality, administrative_area_level_1 and
     * country_code are checked and printed. The || chain stops at the first non-empty field, so
     * the fields after it are not compared. Once any of the six is non-empty, all six are
     * concatenated, and the empty ones leave their separators behind. For example, route "Main"
     * with the rest empty gives "Main \n   - ". When all six are empty the result is "".
     */
    public String getFormattedAddress() {
        String finalResult = "";
        if(
            !route.equals("") ||
            !street_number.equals("") ||
            !postal_code.equals("") ||
            !locality.equals("") ||
            !administrative_area_level_1.equals("") ||
            !country_code.equals("")
        ) {
            finalResult += route + " " + street_number + "\n";
            finalResult += postal_code + " " + locality + " " + administrative_area_level_1 + " - " + country_code;
        }
        return finalResult;
    }
}
