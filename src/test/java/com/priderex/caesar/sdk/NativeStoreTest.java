package com.priderex.caesar.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.priderex.caesar.sdk.common.AccessStrategy;
import com.priderex.caesar.sdk.common.InfoCollecter;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 4: the native stand-in loads, and the local store keeps a device id through its callers. */
@RunWith(RobolectricTestRunner.class)
public class NativeStoreTest {

    private static int filesHolding(File dir, String text, int[] count) throws Exception {
        int holding = 0;
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isDirectory()) {
                holding += filesHolding(f, text, count);
            } else {
                count[0]++;
                holding += new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").contains(text) ? 1 : 0;
            }
        }
        return holding;
    }

    @Test
    public void aStoredDeviceIdSurvivesSaveAndRead() throws Exception {
        Application app = SdkTestSupport.app();
        Map<String, String> values = new HashMap<String, String>();
        values.put(InfoCollecter.KEY_DEVICE_ID, "D0123456789abcdef");
        values.put(InfoCollecter.KEY_UUID, "u-42");
        InfoCollecter.saveStoredValue(app, values, 2);
        AccessStrategy.saveStoredValue(app, "88", "repScore", 2);

        assertEquals("D0123456789abcdef", InfoCollecter.getStoredValue(app, InfoCollecter.KEY_DEVICE_ID, 2));
        assertEquals("u-42", AccessStrategy.getStoredValue(app, InfoCollecter.KEY_UUID, 2));
        assertEquals("88", InfoCollecter.getStoredValue(app, "repScore", 2));
        assertNull("the other version type has its own store", InfoCollecter.getStoredValue(app, InfoCollecter.KEY_DEVICE_ID, 1));

        // The parts on disk hold no plain JSON.
        int[] count = {0};
        assertEquals(0, filesHolding(new File(AccessStrategy.getCachdir(app)), "\"", count));
        assertTrue(count[0] > 1);

        AccessStrategy.deleteFileList3_4(2, app);
        assertNull(InfoCollecter.getStoredValue(app, InfoCollecter.KEY_DEVICE_ID, 2));
    }
}
