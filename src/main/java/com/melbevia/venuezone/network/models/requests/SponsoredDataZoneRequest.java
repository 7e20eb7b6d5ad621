/*
 * Request body for the sponsored-zone check, pairing the unique identifier with a location.
 */
package com.melbevia.venuezone.network.models.requests;

import com.melbevia.venuezone.network.models.submodels.MyLocation;

public class SponsoredDataZoneRequest {
    public String uniqueId;
    public MyLocation myLocation;
}
