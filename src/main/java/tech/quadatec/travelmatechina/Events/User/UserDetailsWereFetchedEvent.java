/*
 * Carries a single Boolean status, set once and returned by getStatus.
 */
package tech.quadatec.travelmatechina.Events.User;

public class UserDetailsWereFetchedEvent {
  private Boolean status;

  public UserDetailsWereFetchedEvent(Boolean status) {
    this.status = status;
  }

  public Boolean getStatus() {
    return this.status;
  }
}
