/*
 * Body of the vpnConnect POST, carrying an address and a time as strings.
 */
package com.melbevia.venuezone.network.models.requests;

public class  VPNConnectRequest {
    public String IPaddress;
    public String POSIXTime;
}
