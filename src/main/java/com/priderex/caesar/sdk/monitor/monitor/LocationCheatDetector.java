package com.priderex.caesar.sdk.monitor.monitor;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

/**
 * Mock location check through Android's API: the "allow mock locations" setting (before
 * Android 6), and whether a provider's last known location is marked as mocked.
 */
public class LocationCheatDetector {
    private Context mContext;

    public LocationCheatDetector(Context context) {
        this.mContext = context;
    }

    @SuppressWarnings("deprecation")
    public boolean isLocationCheat() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            String allowMock = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
            if (allowMock != null && !"0".equals(allowMock)) {
                return true;
            }
        }
        try {
            LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                return false;
            }
            List<String> providers = lm.getProviders(true);
            for (String provider : providers) {
                Location location = lm.getLastKnownLocation(provider);
                if (location == null) {
                    continue;
                }
                boolean mock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? location.isMock() : location.isFromMockProvider();
                if (mock) {
                    return true;
                }
            }
        } catch (SecurityException e) {
            // no location permission: the last known locations can't be checked
        }
        return false;
    }
}
