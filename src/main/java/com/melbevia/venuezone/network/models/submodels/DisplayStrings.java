/*
 * Holds the messages shown for event sessions and finds the exit message for the
 * "NotInSponsoredZone" reason.
 */
package com.melbevia.venuezone.network.models.submodels;

import com.melbevia.venuezone.application.VenuApp;

import java.util.ArrayList;

public class DisplayStrings {
    public String welcome;
    public String exit;
    public String denialSponsor;
    public String sessionEntryAck;
    public String sessionExitAck;
    public ArrayList<SessionExitAckMsg> sessionExitAckMsgList;
    public String sdWelcome;

    public String getNotInSponsoredZoneMessage() {
        String message = "";
        // Reads the list from the app-wide event detail response, not from this instance, so that
        // response, its display strings and its list must all be set.
        ArrayList<SessionExitAckMsg> sessionMessagesList = VenuApp.getInstance().getEventDetailResponse().displayStrings.sessionExitAckMsgList;
        // The first case-insensitive match wins; if nothing matches, the empty string is returned.
        for (SessionExitAckMsg msg : sessionMessagesList) {
            if (msg.reason.equalsIgnoreCase("NotInSponsoredZone")) {
                message = msg.message;
                break;
            }
        }
        return message;
    }
}
