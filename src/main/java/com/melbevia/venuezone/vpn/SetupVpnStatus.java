/*
 * Plain static fields written by the setup activity and the server screen; they last only as long
 * as the process and are not saved.
 */
package com.melbevia.venuezone.vpn;

//Keep track of VPN status and preferences.
public class SetupVpnStatus {
	public static boolean connectionUp = false;
	public static String vpnServerIp;
	public static String newVpnServerIp;
	public static String vpnServerName;
	public static String directorIp;
	public static boolean permissionGranted = false;
	public static int numPermissionCancelled = 0;
	public static boolean maxRetryReached = false;
}
