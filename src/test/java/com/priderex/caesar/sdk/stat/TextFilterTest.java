package com.priderex.caesar.sdk.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.priderex.caesar.sdk.EnumAccount;
import com.priderex.caesar.sdk.SdkTestSupport;
import com.priderex.caesar.stubs.server.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** textFilter posts the text and hands the server's verdict to the callback. */
@RunWith(RobolectricTestRunner.class)
public class TextFilterTest extends StatTest {

    @Test
    public void theCallbackGetsTheServersVerdict() throws Exception {
        // Empty text and, without a device id, any text fail at once, with no request.
        SdkTestSupport.Result empty = new SdkTestSupport.Result();
        s.sdk.textFilter("", empty);
        assertEquals(301, empty.failed.getStatus());
        SdkTestSupport.Result early = new SdkTestSupport.Result();
        s.sdk.textFilter("hello", early);
        assertEquals(302, early.failed.getStatus());

        s.obtainDeviceId();
        s.sdk.setAccount("bob", EnumAccount.OWN_ACC);
        SdkTestSupport.Result verdict = filter("Let's GAMBLE tonight");
        JSONObject received = s.server.received(StandInServer.TEXT_DISCERN).get(0);
        assertEquals(received.getJSONObject("answer").getString("errorMessage"), verdict.succeeded.getMessage());
        JSONObject sent = received.getJSONObject("decoded");
        assertEquals("Let's GAMBLE tonight", sent.getString("fp"));
        assertEquals("bob", sent.getString("user_name"));
        assertEquals(1, s.server.received(StandInServer.TEXT_DISCERN).size());
    }

    private SdkTestSupport.Result filter(String text) throws Exception {
        final SdkTestSupport.Result result = new SdkTestSupport.Result();
        s.sdk.textFilter(text, result);
        SdkTestSupport.await(result::done);
        assertNull(result.failed);
        assertEquals(0, result.succeeded.getStatus());
        return result;
    }
}
