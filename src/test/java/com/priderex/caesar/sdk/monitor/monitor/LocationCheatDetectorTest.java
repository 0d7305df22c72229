package com.priderex.caesar.sdk.monitor.monitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The location detector (its answer goes into the device facts as location_cheat): a
 * provider's last location from a mock provider counts, a real one does not.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationCheatDetectorTest {

    @Test
    public void onlyAMockedLastLocationIsACheat() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.2);
        location.setLongitude(121.5);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        assertFalse(new LocationCheatDetector(app).isLocationCheat());

        Location mocked = new Location(location);
        mocked.setMock(true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, mocked);
        assertTrue(new LocationCheatDetector(app).isLocationCheat());
    }
}
