/*
 * Holds the locations the server lists under data, the only field read.
 */
package tech.quadatec.travelmatechina.Mappings;

import java.util.List;

import tech.quadatec.travelmatechina.Models.Location;

public class CityLocationsResponse {
    private List<Location> data;

    public List<Location> getData() { return data; }
}
