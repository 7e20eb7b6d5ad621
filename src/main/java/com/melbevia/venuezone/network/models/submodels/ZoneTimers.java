/*
 * Three zone timer values, held as strings, inside a sponsored event.
 */
package com.melbevia.venuezone.network.models.submodels;

public class ZoneTimers {

    public String zone1Timer;
    public String zone2Timer;
    public String zone3Timer;
}
