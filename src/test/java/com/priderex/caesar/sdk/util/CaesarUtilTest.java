package com.priderex.caesar.sdk.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** caesarDecode gives back what caesarEncode was given, whatever key the encoding draws. */
public class CaesarUtilTest {

    @Test
    public void decodeGivesBackTheEncodedPasswordForEveryKey() throws Exception {
        // An app id of ten or more characters; 200 draws take each key many times.
        for (int i = 0; i < 200; i++) {
            assertTrue(CaesarUtil.verifyCode("pass9Word", "app-0123456789"));
        }
    }
}
