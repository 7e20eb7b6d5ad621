/*
 * Builds a single Retrofit REST client for ServiceInterface and dispatches each ServiceType to the
 * matching endpoint. init must run first, and VenuApp.onCreate calls it; call then passes the
 * type's request object and callback, adding the device id and current event id from the VenuApp
 * singleton. Results arrive asynchronously through the callback that the ServiceType supplies.
 */
package com.melbevia.venuezone.application;

import com.melbevia.venuezone.enums.ServiceType;
import com.melbevia.venuezone.network.models.requests.RegisterRequest;
import com.melbevia.venuezone.network.models.requests.SponsoredDataZoneRequest;
import com.melbevia.venuezone.network.models.requests.VPNConnectRequest;
import com.melbevia.venuezone.network.models.requests.VPNDisconnectRequest;
import com.melbevia.venuezone.network.service.ServiceInterface;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class WebService {

    /**
     * Null until init runs; call throws NullPointerException if used before that.
     */
    private static ServiceInterface serviceInterface;

    static synchronized void init() {

        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestInterceptor.RequestFacade request) {
                // The interceptor runs on every request, so all endpoints send these JSON and
                // access headers.
                request.addHeader("Accept", "application/json");
                request.addHeader("Content-type", "application/json");
                request.addHeader("X-Tf-Access", "yes");
            }
        };

        // Repeated init calls keep the first adapter.
        if (serviceInterface == null) {
            // Logging is off, so neither requests nor responses are written to the log.
            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("https://director.example").setRequestInterceptor(requestInterceptor).setLogLevel(RestAdapter.LogLevel.NONE).build();
            serviceInterface = restAdapter.create(ServiceInterface.class);
        }
    }

    public static void call(ServiceType type) {
        switch (type) {

            case REGISTER:
                // The type's request object must be of the cast class; a mismatched request fails
                // with ClassCastException.
                serviceInterface.register((RegisterRequest) type.getRequest(), type.getCallback());
                break;
            case EVENT_LIST:
                serviceInterface.getSponsoredEvents(VenuApp.getInstance().udID, "0", type.getCallback());
                break;
            case CHECK_ZONE:
                serviceInterface.checkSponsoredZone((SponsoredDataZoneRequest) type.getRequest(), type.getCallback());
                break;
            case CHECK_ELIGIBILITY:
                // This and the next two cases need an event set through VenuApp.setEvent; with
                // none, getEvent() is null and the call throws before any request is sent.
                serviceInterface.checkForEligibility(VenuApp.getInstance().udID, VenuApp.getInstance().getEvent().eventId, type.getCallback());
                break;
            case GET_EVENT_DETAILS:
                serviceInterface.getEventDetails(VenuApp.getInstance().udID, VenuApp.getInstance().getEvent().eventId, type.getCallback());
                break;
            case VPN_CONNECT:
                serviceInterface.vpnConnect((VPNConnectRequest) type.getRequest(), VenuApp.getInstance().udID, VenuApp.getInstance().getEvent().eventId, type.getCallback());
                break;
            case VPN_DISCONNECT:
                serviceInterface.vpnDisconnect((VPNDisconnectRequest) type.getRequest(), VenuApp.getInstance().udID, VenuApp.getInstance().getEvent().eventId, type.getCallback());
                break;
            // Types not listed send nothing, and their callback is never invoked.
            default:
                break;
        }
    }
}
