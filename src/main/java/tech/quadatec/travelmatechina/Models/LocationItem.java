/*
 * Bundles one list entry about a location: an int type, a Location, a list of social location ids,
 * two Boolean flags and a current latitude/longitude pair. All values are fixed at construction
 * and read back through getters.
 */
package tech.quadatec.travelmatechina.Models;

import java.util.List;

public class LocationItem {
    private int type;
    private Location location;
    private List<Integer> socialLocations;
    private Boolean isSocialFlag;
    private Boolean skipSocialFlag;

    private double currentLatitude;
    private double currentLongitude;

    /**
     * Stores every reference as given. The list is not copied, so later changes the caller makes
     * to it show through getSocialLocations. The two Boolean flags may be null if null is passed
     * in.
     */
    public LocationItem(int type, Location location, List<Integer> socialLocations, Boolean isSocialFlag, Boolean skipSocialFlag, double currentLatitude, double currentLongitude){
        this.type = type;
        this.location = location;
        this.socialLocations = socialLocations;
        this.isSocialFlag = isSocialFlag;
        this.skipSocialFlag = skipSocialFlag;
        this.currentLatitude = currentLatitude;
        this.currentLongitude = currentLongitude;
    }

    public int getType() {
        return type;
    }

    public Location getLocation() {
        return location;
    }

    public List<Integer> getSocialLocations() {
        return socialLocations;
    }

    public Boolean getSocialFlag() {
        return isSocialFlag;
    }

    public Boolean getSkipSocialFlag() {
        return skipSocialFlag;
    }

    public double getCurrentLatitude() {
        return currentLatitude;
    }

    public double getCurrentLongitude() {
        return currentLongitude;
    }
}
