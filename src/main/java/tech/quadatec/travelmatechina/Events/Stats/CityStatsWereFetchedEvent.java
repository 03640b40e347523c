/*
 * Reports a city stats fetch as a Boolean success flag and a list of Location objects, stored as
 * passed and read through getters.
 */
package tech.quadatec.travelmatechina.Events.Stats;

import java.util.List;

import tech.quadatec.travelmatechina.Models.Location;

public class CityStatsWereFetchedEvent {
  private Boolean        success;
  private List<Location> locations;

  public CityStatsWereFetchedEvent(Boolean success, List<Location> locations) {
    this.success   = success;
    this.locations = locations;
  }

 public Boolean getSuccess() {
    return this.success;
  }

  public List<Location> getLocations() {
    return this.locations;
  }
}
