/*
 * Stores one Boolean status given to its constructor.
 */
package tech.quadatec.travelmatechina.Events.City;

public class CityWasDeletedEvent {
  private Boolean status;

  public CityWasDeletedEvent(Boolean status) {
    this.status = status;
  }
}
