package com.priderex.caesar.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.TextUtils;
import android.webkit.WebView;

import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.stubs.server.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The WebView token in the user agent and as the UA suffix. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTokenTest extends ServerTest {

    /** The token's parts, after checking the "caesar(...)caesar" frame. */
    private static String[] parts(String framed) {
        assertTrue(framed, framed.startsWith("caesar(") && framed.endsWith(")caesar"));
        return StringUtil.decrypted(framed.substring(7, framed.length() - 7)).split(":");
    }

    @Test
    public void userAgentAndSuffixCarryTheTokenAndReachTheServer() throws Exception {
        final Application app = SdkTestSupport.app();
        PriderexSdkInter sdk = SdkTestSupport.loadSdk(app);
        sdk.init(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url(), PriderexSdkInter.ASYNCVERSION);
        PriderexBaseContext context = new PriderexBaseContext(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url());

        WebView webView = new WebView(app);
        String userAgent = webView.getSettings().getUserAgentString();
        long before = System.currentTimeMillis();
        sdk.setWebview(context, webView);
        String withToken = webView.getSettings().getUserAgentString();
        assertTrue(withToken, withToken.startsWith(userAgent));
        String[] token = parts(withToken.substring(userAgent.length()));
        String sessionId = (String) StringUtil.getParam(app, "sessionid", "");
        assertEquals(3, token.length);
        assertEquals(SdkTestSupport.APP_ID, token[0]);
        assertEquals(sessionId, token[1]);
        assertTrue(Long.parseLong(token[2]) >= before && Long.parseLong(token[2]) <= System.currentTimeMillis());

        // The request it starts reaches the server with that session id; the device's uuid is kept.
        SdkTestSupport.await(() -> !TextUtils.isEmpty(HmMobileClientStub.getInstance(app).getUuid(app, 1)));
        JSONObject made = server.received(StandInServer.DEVICEID_ASYNC).get(0);
        assertEquals(sessionId, SdkTestSupport.field(made, "sessionId"));
        String uuid = StringUtil.decrypted(made.getJSONObject("answer").getString("uuid"));

        // A second setWebview replaces the token, and the token now ends with the uuid.
        sdk.setWebview(context, webView);
        String again = webView.getSettings().getUserAgentString();
        assertEquals(again.indexOf("caesar("), again.lastIndexOf("caesar("));
        assertEquals(uuid, parts(again.substring(userAgent.length()))[3]);

        String[] suffix = parts(sdk.getUaSuffix(context));
        assertEquals(4, suffix.length);
        assertEquals(SdkTestSupport.APP_ID, suffix[0]);
        assertEquals(sessionId, suffix[1]);
        assertEquals(uuid, suffix[3]);
        SdkTestSupport.await(() -> server.received(StandInServer.DEVICEID_ASYNC).size() == 3);
        assertEquals(uuid, server.received(StandInServer.DEVICEID_ASYNC).get(2)
                .getJSONObject("decoded").getJSONObject("fp").getString("uuid"));
    }
}
