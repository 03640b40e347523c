package tech.quadatec.travelmatechina.Events.Application;

import tech.quadatec.travelmatechina.ApplicationSyncStatus;

/**
 * One step of the sync, with the share of the current import done where the step carries one.
 */
public class ApplicationSyncStepPerformedEvent {
  private ApplicationSyncStatus status;
  private double doubleData;

  public ApplicationSyncStepPerformedEvent(ApplicationSyncStatus status) {
    this.status = status;
  }

  public ApplicationSyncStatus getStatus() {
    return this.status;
  }

  public double getDoubleData() {
    return this.doubleData;
  }

  public void setDoubleData(double doubleData) {
    this.doubleData = doubleData;
  }
}
