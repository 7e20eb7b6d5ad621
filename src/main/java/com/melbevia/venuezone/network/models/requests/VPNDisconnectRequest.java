/*
 * Body of the vpnDisconnect POST, carrying only a POSIX time string.
 */
package com.melbevia.venuezone.network.models.requests;

public class VPNDisconnectRequest {
    public String POSIXTime;
}
