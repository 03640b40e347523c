/*
 * Immutable once built, as there are no setters; success is a boxed Boolean, so unboxing it in a
 * condition throws if the sender passed null.
 */
package tech.quadatec.travelmatechina.Events.Authentication;

import tech.quadatec.travelmatechina.Models.User;

/**
 * Holds outcome, user and reason as passed.
 */
public class LoginWasCompletedEvent {
  private Boolean success;
  private User user;
  private String reason;

  public LoginWasCompletedEvent(Boolean success, User user, String reason) {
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
