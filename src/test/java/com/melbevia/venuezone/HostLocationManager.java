package com.melbevia.venuezone;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The phone's LocationManager as Android has it: the GpsStatus APIs are refused only to apps that
 * target Android 12 or later, while Robolectric refuses them by the platform's level alone. This
 * phone reports no GPS status events.
 */
@Implements(LocationManager.class)
public class HostLocationManager extends ShadowLocationManager {

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 30) {
            return super.addGpsStatusListener(listener);
        }
        return true;
    }
}
