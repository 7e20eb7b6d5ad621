// Stand-in for the OpenVPN library's OpenVPNManagement (de.blinkt.openvpn.core): the handle on a
// running tunnel that OpenVPNService.getManagement() returns.
package de.blinkt.openvpn.core;

public interface OpenVPNManagement {
    void stopVPN();
}
