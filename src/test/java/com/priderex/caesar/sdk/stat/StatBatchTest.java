package com.priderex.caesar.sdk.stat;

import static org.junit.Assert.assertEquals;

import com.priderex.caesar.sdk.EnumUploadPolicy;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Batch policy: stored events wait until their count reaches the batch count, then go in one upload. */
@RunWith(RobolectricTestRunner.class)
public class StatBatchTest extends StatTest {

    @Test
    public void eventsWaitForTheBatchCount() throws Exception {
        s.obtainDeviceId();
        s.sdk.setUploadPolicy(EnumUploadPolicy.STAT_POLICY_BATCH);
        s.sdk.setBatchEventCount(3);

        // Stored so far: the launch record of init; two more events make three.
        s.sdk.trackCustomEvent("first", null);
        s.sdk.trackCustomEvent("second", null);
        s.await("second");
        assertEquals(1, s.uploads().size());
        JSONArray upload = s.uploads().get(0);
        assertEquals(3, upload.length());
        assertEquals(6, upload.getJSONObject(0).getInt("stat_type"));
        assertEquals(new HashSet<String>(Arrays.asList("first", "second")),
                new HashSet<String>(StatSupport.names(upload).subList(1, 3)));
    }
}
