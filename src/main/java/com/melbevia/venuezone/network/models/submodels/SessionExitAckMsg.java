/*
 * Pairs an exit reason with its message; DisplayStrings searches these by reason.
 */
package com.melbevia.venuezone.network.models.submodels;

public class SessionExitAckMsg {
    public String reason;
    public String message;
}
