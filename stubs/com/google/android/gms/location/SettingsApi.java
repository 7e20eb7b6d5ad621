// Stand-in for Google Play services' SettingsApi: checks that the GPS and network location
// providers are on, and if not offers the system location settings screen as the resolution.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {

    SettingsApi() {
    }

    /**
     * SUCCESS when both providers are enabled, otherwise RESOLUTION_REQUIRED whose resolution
     * opens Settings.ACTION_LOCATION_SOURCE_SETTINGS.
     */
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager manager = FusedLocationProviderApi.locationManager(client);
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Status status;
        if (gps && network) {
            status = new Status(LocationSettingsStatusCodes.SUCCESS, "SUCCESS");
        } else {
            status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "RESOLUTION_REQUIRED",
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        return new PendingResult<>(new LocationSettingsResult(status, new LocationSettingsStates()));
    }
}
