/*
 * Bundles the outcome of a PIN check as a Boolean status, an error string and the ShopData. All
 * three are fixed at construction and exposed only through getters.
 */
package tech.quadatec.travelmatechina.Events.Application;

import tech.quadatec.travelmatechina.Mappings.ShopData;

public class PinWasValidatedEvent {
  private Boolean status;
  private String error;
  private ShopData shopData;

  public PinWasValidatedEvent(Boolean status, String error, ShopData shopData) {
    this.status   = status;
    this.error    = error;
    this.shopData = shopData;
  }

  public Boolean getStatus() {
    return this.status;
  }

  public String getError() {
    return this.error;
  }

  public ShopData getShopData() {
    return this.shopData;
  }
}
