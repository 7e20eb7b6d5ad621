/*
 * Result of checkSponsoredZone: whether the device is in a sponsored data event, plus a list of
 * sponsored events.
 */
package com.melbevia.venuezone.network.models.responses;

import com.melbevia.venuezone.network.models.submodels.SponsoredDataEvent;

import java.util.ArrayList;

public class SponsoredDataZoneResponse {
    public boolean inSponsoredDataEvent;
    public ArrayList<SponsoredDataEvent> sponsoredDataEventList;
}
