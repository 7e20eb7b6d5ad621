/*
 * Result of getEventDetails: a wallet URL, display strings, and a prominence URL that starts as a
 * fixed placeholder string.
 */
package com.melbevia.venuezone.network.models.responses;

import com.melbevia.venuezone.network.models.submodels.DisplayStrings;

public class EventDetailResponse {
    public String walletURL;
    public DisplayStrings displayStrings;
    public String prominenceURL = "prominenceUrlNotPresnet";
}
