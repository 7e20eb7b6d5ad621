/*
 * Response type for vpnDisconnect, which declares no fields at all.
 */
package com.melbevia.venuezone.network.models.responses;

public class VPNDisconnectResponse {

}
