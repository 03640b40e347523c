/*
 * Receives WeChat SDK callbacks. onCreate builds the IWXAPI for APP_ID and hands it the launching
 * intent, and onNewIntent does the same for any later intent; the SDK then calls onReq or onResp
 * on this activity. onResp turns the response's errCode into a WeChatResponseStatus in the static
 * status field and, for a successful SendAuth.Resp, keeps its code. Every path ends in finish().
 * Because both values are static they outlive the activity, and nothing here clears them.
 */
package tech.quadatec.travelmatechina.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat's callback screen: WeChat opens it with the answer to a sign-in request. It keeps the
 * answer's status and authorization code for LoginActivity, which reads them when it resumes, and
 * closes at once.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    // Placeholders: the app's real WeChat credentials are not part of this project.
    public static final String APP_ID = "wx-app-id-placeholder";
    public static final String APP_SECRET = "wx-app-secret-placeholder";

    /**
     * Stays null until onResp runs, because only onResp assigns it.
     */
    public static WeChatResponseStatus status = null;
    /**
     * Only an ERR_OK SendAuth response overwrites this, so any other answer leaves the code from
     * an earlier sign-in in place.
     */
    public static String code = "";

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, APP_ID, false);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes getIntent return the newest callback rather than the one that
        // first created the screen.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // The SDK returns false when it cannot read the intent as one of its callbacks; neither
        // onReq nor onResp will run then, so the screen closes here.
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests that start in WeChat are not handled and only close the screen.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                status = WeChatResponseStatus.OK;
                // ERR_OK also arrives for response types other than sign-in, and only a
                // SendAuth.Resp carries an authorization code.
                if (resp instanceof SendAuth.Resp) {
                    code = ((SendAuth.Resp) resp).code;
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                status = WeChatResponseStatus.USER_CANCELED;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                status = WeChatResponseStatus.AUTH_DENIED;
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                status = WeChatResponseStatus.UNSUPPORTED;
                break;
            default:
                status = WeChatResponseStatus.UNKNOWN;
                break;
        }
        finish();
    }
}
