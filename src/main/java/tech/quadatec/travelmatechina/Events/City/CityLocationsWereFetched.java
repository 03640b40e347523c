/*
 * Carries only a Boolean status, set in the constructor and read through getStatus.
 */
package tech.quadatec.travelmatechina.Events.City;

public class CityLocationsWereFetched {
  private Boolean status;

  public CityLocationsWereFetched(Boolean status) {
    this.status = status;
  }

  public Boolean getStatus() {
    return this.status;
  }
}
