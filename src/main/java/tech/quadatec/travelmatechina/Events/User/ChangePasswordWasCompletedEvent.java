/*
 * Reports a password change result as a success flag, the password string and a reason, all fixed
 * at construction.
 */
package tech.quadatec.travelmatechina.Events.User;

public class ChangePasswordWasCompletedEvent {
  private Boolean success;
  private String  password;
  private String  reason;

  public ChangePasswordWasCompletedEvent(Boolean success, String password, String reason) {
    this.success  = success;
    this.password = password;
    this.reason   = reason;
  }

  public Boolean getSuccess() {
    return this.success;
  }

  public String getPassword() {
    return this.password;
  }

  public String getReason() {
    return this.reason;
  }
}
