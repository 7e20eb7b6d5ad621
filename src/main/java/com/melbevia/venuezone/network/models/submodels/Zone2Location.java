/*
 * Center coordinates and radius of an event zone, all held as strings.
 */
package com.melbevia.venuezone.network.models.submodels;

public class Zone2Location {
    public String latitude;
    public String longitude;
    public String radius;
}
