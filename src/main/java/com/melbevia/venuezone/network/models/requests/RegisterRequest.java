/*
 * Request body for the register call, carrying device type, unique identifier and app version.
 */
package com.melbevia.venuezone.network.models.requests;

public class RegisterRequest {
    public String deviceType;
    public String uniqueId;
    public String appVersion;
}
