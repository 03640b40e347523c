package tech.quadatec.travelmatechina.Mappings;

/**
 * The answer of WeChat's OAuth access_token call; the app reads only the user's openid.
 */
public class WeChatTokenResponse {
    private String openid;

    public String getOpenid() { return openid; }
}
