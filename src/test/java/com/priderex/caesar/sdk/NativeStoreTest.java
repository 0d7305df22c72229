package com.priderex.caesar.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.priderex.caesar.sdk.common.AccessStrategy;
import com.priderex.caesar.sdk.common.InfoCollecter;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local store's own rules: a save merges into what is stored, and each version type has its own store. */
@RunWith(RobolectricTestRunner.class)
public class NativeStoreTest {

    @Test
    public void aSaveMergesAndEachVersionTypeHasItsOwnStore() throws Exception {
        Application app = SdkTestSupport.app();
        Map<String, String> values = new HashMap<String, String>();
        values.put(InfoCollecter.KEY_DEVICE_ID, "D0123456789abcdef");
        InfoCollecter.saveStoredValue(app, values, 2);
        AccessStrategy.saveStoredValue(app, "88", "repScore", 2);

        assertEquals("D0123456789abcdef", InfoCollecter.getStoredValue(app, InfoCollecter.KEY_DEVICE_ID, 2));
        assertEquals("88", InfoCollecter.getStoredValue(app, "repScore", 2));
        assertNull(InfoCollecter.getStoredValue(app, InfoCollecter.KEY_DEVICE_ID, 1));

        AccessStrategy.deleteFileList3_4(2, app);
        assertNull(InfoCollecter.getStoredValue(app, InfoCollecter.KEY_DEVICE_ID, 2));
    }
}
