/*
 * Result of getSponsoredEvents: a flag for whether the list was updated, a last-update time
 * string, and the sponsored events.
 */
package com.melbevia.venuezone.network.models.responses;

import com.melbevia.venuezone.network.models.submodels.SponsoredDataEvent;

import java.util.ArrayList;

public class EventListResponse {
    public boolean eventListUpdated;
    public String timeOfLastUpdate;
    public ArrayList<SponsoredDataEvent> sponsoredDataEventList;

}
