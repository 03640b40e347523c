/*
 * Five result states for a WeChat response, including cancellation and denied authorization.
 */
package tech.quadatec.travelmatechina.wxapi;

public enum WeChatResponseStatus {

    OK,
    UNKNOWN,
    USER_CANCELED,
    AUTH_DENIED,
    UNSUPPORTED

}
