/*
 * Holds the id of the selected location as an int, set once and returned unchanged by its getter.
 */
package tech.quadatec.travelmatechina.Events.AroundMe;

public class MapRequestedEvent {
  private int selectedLocationid;

  public MapRequestedEvent(int selectedLocationId) {
    this.selectedLocationid = selectedLocationId;
  }

  public int getSelectedLocationid() {
    return this.selectedLocationid;
  }
}
