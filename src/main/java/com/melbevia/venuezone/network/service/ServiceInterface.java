/*
 * Declares the backend's REST endpoints as Retrofit 1 methods. Each method returns void and
 * delivers its typed response asynchronously through the Callback argument. Each @Body object is
 * serialized as the request body, and each @Path value is substituted into the URL. Every call
 * carries the device's uniqueId, either inside the body or as a path segment.
 */
package com.melbevia.venuezone.network.service;

import com.melbevia.venuezone.network.models.requests.RegisterRequest;
import com.melbevia.venuezone.network.models.requests.SponsoredDataZoneRequest;
import com.melbevia.venuezone.network.models.requests.VPNConnectRequest;
import com.melbevia.venuezone.network.models.requests.VPNDisconnectRequest;
import com.melbevia.venuezone.network.models.responses.EligibilityResponse;
import com.melbevia.venuezone.network.models.responses.EventDetailResponse;
import com.melbevia.venuezone.network.models.responses.EventListResponse;
import com.melbevia.venuezone.network.models.responses.RegisterResponse;
import com.melbevia.venuezone.network.models.responses.SponsoredDataZoneResponse;
import com.melbevia.venuezone.network.models.responses.VPNConnectResponse;
import com.melbevia.venuezone.network.models.responses.VPNDisconnectResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface ServiceInterface {

    /**
     * Sends the device details as the POST body; the response supplies the terms and privacy URLs
     * and a rejectApp value.
     */
    @POST("/Broadview/App/Users/register")
    void register(@Body RegisterRequest request, Callback<RegisterResponse> callback);

    /**
     * Sends the identifier and location with PUT; the response says whether the device is inside a
     * sponsored data event.
     */
    @PUT("/Broadview/App/Users/amIInSponsoredDataZone")
    void checkSponsoredZone(@Body SponsoredDataZoneRequest body, Callback<SponsoredDataZoneResponse> callback);

    /**
     * Both values become URL path segments, so each must be non-null; Retrofit URL-encodes them
     * before substitution.
     */
    @GET("/Broadview/App/Users/listOfAllSponsoredEvents/{uniqueId}/{timeOfLastUpdate}")
    void getSponsoredEvents(@Path(value = "uniqueId") String uniqueId,
                            @Path(value = "timeOfLastUpdate") String timeOfLastUpdate,
                            Callback<EventListResponse> callback);


    /**
     * Fetches the wallet URL, display strings and prominence URL for the single event named by
     * eventId.
     */
    @GET("/Broadview/App/Users/getEventDetails/{uniqueId}/{eventId}")
    void getEventDetails(@Path(value = "uniqueId") String uniqueId,
                         @Path(value = "eventId") String eventId,
                         Callback<EventDetailResponse> callback);


    /**
     * Returns the eligibility, the data used and a reason for one event and device.
     */
    @GET("/Broadview/App/Users/checkForEligibility/{uniqueId}/{eventId}")
    void checkForEligibility(@Path(value = "uniqueId") String uniqueId,
                             @Path(value = "eventId") String eventId,
                             Callback<EligibilityResponse> callback);


    /**
     * The body carries address and POSIX time strings; because the response type has no fields,
     * the callback conveys only success or failure.
     */
    @POST("/Broadview/App/Users/vpnConnect/{uniqueId}/{eventId}")
    void vpnConnect(@Body VPNConnectRequest body,
                    @Path(value = "uniqueId") String uniqueId,
                    @Path(value = "eventId") String eventId,
                    Callback<VPNConnectResponse> callback);

    /**
     * Works like vpnConnect, but the body holds only a time and the response type is likewise
     * empty.
     */
    @POST("/Broadview/App/Users/vpnDisconnect/{uniqueId}/{eventId}")
    void vpnDisconnect(@Body VPNDisconnectRequest body,
                       @Path(value = "uniqueId") String uniqueId,
                       @Path(value = "eventId") String eventId,
                       Callback<VPNDisconnectResponse> callback);

}
