/*
 * Result of register: the terms-of-use and privacy-policy URLs plus a rejectApp string.
 */
package com.melbevia.venuezone.network.models.responses;

public class RegisterResponse {
    public String termsOfUseUrl;
    public String privacyPolicyUrl;
    public String rejectApp;
}
