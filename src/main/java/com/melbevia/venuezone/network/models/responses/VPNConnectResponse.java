/*
 * Response type for vpnConnect, which declares no fields at all.
 */
package com.melbevia.venuezone.network.models.responses;

public class VPNConnectResponse {

}
