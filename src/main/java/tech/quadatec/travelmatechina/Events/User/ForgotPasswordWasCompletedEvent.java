package tech.quadatec.travelmatechina.Events.User;

/**
 * The outcome of a password reset request and the message to show for it.
 */
public class ForgotPasswordWasCompletedEvent {
  private Boolean success;
  private String  reason;

  public ForgotPasswordWasCompletedEvent(Boolean success, String reason) {
    this.success = success;
    this.reason  = reason;
  }

  public Boolean getSuccess() {
    return this.success;
  }

  public String getReason() {
    return this.reason;
  }
}
