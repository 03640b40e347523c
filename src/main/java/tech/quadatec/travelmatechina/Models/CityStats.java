/*
 * Pairs a city id with two boxed Boolean flags for whether social podcasts and pro podcasts exist.
 * All three values are fixed at construction, and either flag can be null if null is passed in.
 */
package tech.quadatec.travelmatechina.Models;

public class CityStats {
    private int cityId;
    private Boolean hasSocialPodcasts;
    private Boolean hasProPodcasts;

    public CityStats(int cityId, Boolean hasSocialPodcasts, Boolean hasProPodcasts) {
        this.cityId             = cityId;
        this.hasSocialPodcasts  = hasSocialPodcasts;
        this.hasProPodcasts     = hasProPodcasts;
    }


    public int getCityId() {
        return cityId;
    }

    public Boolean getHasSocialPodcasts() {
        return hasSocialPodcasts;
    }

    public Boolean getHasProPodcasts() {
        return hasProPodcasts;
    }
}
