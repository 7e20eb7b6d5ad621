// Stand-in for Google Play services' LocationSettingsStates: part of a settings check result.
// The app only passes it around, so it carries nothing.
package com.google.android.gms.location;

public final class LocationSettingsStates {

    LocationSettingsStates() {
    }
}
