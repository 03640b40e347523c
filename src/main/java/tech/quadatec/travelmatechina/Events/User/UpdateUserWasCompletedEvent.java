/*
 * Reports a user update result as a success flag, the User and a reason string, set once in the
 * constructor and read through getters.
 */
package tech.quadatec.travelmatechina.Events.User;

import tech.quadatec.travelmatechina.Models.User;

public class UpdateUserWasCompletedEvent {
  private Boolean success;
  private User    user;
  private String  reason;

  public UpdateUserWasCompletedEvent(Boolean success, User user, String reason) {
    this.success = success;
    this.user    = user;
    this.reason  = reason;
  }

  public Boolean getSuccess() {
    return this.success;
  }

  public User getUser() {
    return this.user;
  }

  public String getReason() {
    return this.reason;
  }
}
