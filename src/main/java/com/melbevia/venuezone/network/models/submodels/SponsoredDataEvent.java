/*
 * One sponsored event as received in the event lists: event and sponsor details, schedule strings,
 * the per-user data limit, the zone location and timers, and a VPN profile URL. The class is
 * Serializable, and three transient flags hold client-side state.
 */
package com.melbevia.venuezone.network.models.submodels;

import java.io.Serializable;

public class SponsoredDataEvent implements Serializable {
    public String eventId;
    public String eventName;
    public String eventDescription;
    public String eventIconURL;
    public String sponsorName;
    public String sponsorIconURL;
    public String sponsorLandingPageURL;
    public String dataAwardType;
    public String startDate;
    public String endDate;
    public String startTime;
    public String endTime;
    public String perUserDataLimit;
    public String perUserDataLimitUnits;
    public String distanceInMiles;
    public boolean controlledContent;
    public String controlledContentURL;
    public String controlledContentDescription;
    public Zone2Location zone2Location;
    public boolean geographicBound;
    public ZoneTimers zoneTimers;
    public String vpnProfileURL;
    /**
     * These flags are transient, so Java serialization and Gson's default rules skip them; after
     * Java deserialization they read false, because their initializers do not run.
     */
    public transient boolean canShowConnectDialog = true;
    public transient boolean canStartLocationTimers = true;
    public transient boolean areWeInEvent = false;

    public String prominenceUrl = "";

    public String leadTimer;

}
