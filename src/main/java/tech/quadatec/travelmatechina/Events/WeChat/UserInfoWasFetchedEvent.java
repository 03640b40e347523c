/*
 * Carries one openid string, set in the constructor and returned unchanged by getOpenid.
 */
package tech.quadatec.travelmatechina.Events.WeChat;

public class UserInfoWasFetchedEvent {
  private String openid;

  public UserInfoWasFetchedEvent(String openid) {
    this.openid = openid;
  }

  public String getOpenid() {
    return this.openid;
  }
}
