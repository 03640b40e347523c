/*
 * A field-less marker object whose type alone carries its meaning.
 */
package tech.quadatec.travelmatechina.Events.Application;

public class CustomerSyncWasCompletedEvent {
  public CustomerSyncWasCompletedEvent() {
    // Constructor.
  }
}
