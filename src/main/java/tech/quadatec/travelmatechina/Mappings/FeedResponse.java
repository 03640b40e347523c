package tech.quadatec.travelmatechina.Mappings;

import java.util.List;

import tech.quadatec.travelmatechina.Models.City;
import tech.quadatec.travelmatechina.Models.Location;
import tech.quadatec.travelmatechina.Models.Podcast;

/**
 * The cities, locations and podcasts changed since the last sync, and the server's time of it.
 */
public class FeedResponse {
    private Data data;
    private String server_time;

    public Data getData() { return data; }

    public String getServerTime() { return server_time; }

    public static class Data {
        private List<City> city;
        private List<Location> location;
        private List<Podcast> podcast;

        public List<City> getCity() { return city; }

        public List<Location> getLocation() { return location; }

        public List<Podcast> getPodcast() { return podcast; }
    }
}
