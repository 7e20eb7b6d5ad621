/*
 * Result of checkForEligibility: eligibility as a string, the data used, and a reason.
 */
package com.melbevia.venuezone.network.models.responses;

public class EligibilityResponse {
    public String eligible;
    public long dataUsed;
    public String reason;
}
