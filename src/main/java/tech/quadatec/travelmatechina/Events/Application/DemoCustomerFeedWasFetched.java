/*
 * Wraps one Boolean success flag, which is set once in the constructor and read back through
 * getSuccess.
 */
package tech.quadatec.travelmatechina.Events.Application;

public class DemoCustomerFeedWasFetched {
  private Boolean success;

  public DemoCustomerFeedWasFetched(Boolean success) {
    this.success = success;
  }

  public Boolean getSuccess() {
    return success;
  }
}
