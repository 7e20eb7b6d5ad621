/*
 * Static helpers for an Android app: device identity, director and VPN server lookups from
 * resource arrays, an HTTPS POST to a director, battery and distance readouts, and status-bar
 * notifications. sendHttpRESTMessage writes a body and passes a 200 reply to getMessageResponse;
 * non-200 replies and caught exceptions come back as strings starting with "BVFAIL" instead of
 * being thrown. getVPNProfileName reads the saved server name from default shared preferences.
 * When no name is saved and exactly one server is configured, it saves that server and sets
 * SetupVpnStatus.vpnServerIp, so the one-argument selectNoServer can have the same side effect.
 * The two notification ids keep the ongoing banner apart from message notifications, so
 * cancelOngoingNotification removes only the banner.
 */
package com.melbevia.venuezone.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.melbevia.venuezone.R;
import com.melbevia.venuezone.activities.MainActivity;
import com.melbevia.venuezone.services.PopupService;
import com.melbevia.venuezone.vpn.SetupVpnStatus;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

public class Utils {
    /**
     * Log tag shared by the HTTP helpers and the notification code.
     */
    private static final String TAG = "VAU";
    /**
     * Id of the ongoing banner; sendOngoingNotification and cancelOngoingNotification must use the
     * same value to replace or remove it.
     */
    private static final int NOTIFICATION_ID = 7896;
    /**
     * Id for message notifications, also used as their PendingIntent request code, so they never
     * replace the ongoing banner.
     */
    private static final int MESSAGE_NOTIFICATION_ID = 7897;

    public static void toastMessage(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.show();
    }

    public static String getUDID(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.i("getUDID()", "UDID = " + deviceId);
        return deviceId;
    }

    /**
     * Picks an entry from the directorIpList resource by position. For example, with a two-entry
     * list, index 1 gives the second address and index 2 gives null. A negative index is not
     * checked and would throw ArrayIndexOutOfBoundsException.
     */
    public static String getDirectorIp(Context context, int directorIndex) {
        String directorIp;
        String[] directorIpList = context.getResources().getStringArray(R.array.directorIpList);

        if (directorIpList.length > directorIndex) {
            directorIp = directorIpList[directorIndex];
        } else {
            directorIp = null;
        }

        return directorIp;
    }

    public static String getVpnProfileNamePrefix(String filesDir, String profileName) {
        String vpnProfileNamePrefix;
        // Plain concatenation with no separator inserted, so "/files/" and "home" give
        // "/files/home."; filesDir must already end with a separator to yield a path inside it.
        vpnProfileNamePrefix = filesDir + profileName + ".";

        return vpnProfileNamePrefix;
    }

    public static String getCarrierName(Context context) {
        // Casts the telephony service without a null check and logs phone and network types before
        // reading the operator name.
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        Log.i("getCarrierName", "Phone type " + manager.getPhoneType() + " Network type " + manager.getNetworkType());
        String carrierName = manager.getNetworkOperatorName();
        Log.i("getCarrierName", "carrier name is " + carrierName);
        return carrierName;
    }

    public static Point getScreenPoints(Activity activity) {
        Point point = new Point();
        // Fills the point with the default display's width in x and height in y, in pixels.
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        return point;
    }

    /**
     * Does blocking network I/O and returns a string in every handled case: the reply body on HTTP
     * 200, otherwise a "BVFAIL" text that callers can test by prefix. The context argument is used
     * only for the director lookup whose result is discarded.
     */
    public static String sendHttpRESTMessage(Context context, String postData, String deviceID,
                                             String destinationPort, String url) {
        String messageResponse = "foo";

        // The configured director is looked up, but a fixed director address is used
        getDirectorIp(context, 0);
        String directorIp = "203.0.113.10";
        String directorPort = "443";
        String completeMessage = "https://" + directorIp + ":" + directorPort;
        completeMessage = completeMessage + "/Example/App/Users/" + deviceID + "/";

        if (url.length() > 0) {
            completeMessage += url + "/";
        }
        Log.i(TAG, "++ completeMessage in sendHttpRESTMessage is " + completeMessage + " using " + directorIp + " ++");

        HttpURLConnection urlConnection = null;
        try {
            URL requestUrl = new URL(completeMessage);
            urlConnection = (HttpURLConnection) requestUrl.openConnection();

            Log.i(TAG, "httpRESTSendmessage: Just sent " + postData + " to " + urlConnection.getURL().toString());
            // Connect and read each give up after 3 seconds; a timeout surfaces as an exception
            // and becomes a "BVFAIL" string below.
            urlConnection.setConnectTimeout(3000);
            urlConnection.setReadTimeout(3000);
            // setDoOutput(true) makes HttpURLConnection send a POST, and the body is written as
            // UTF-8 before the response code is requested.
            urlConnection.setRequestProperty("X-Tf-Access", "yes");
            urlConnection.setDoOutput(true);
            OutputStream os = urlConnection.getOutputStream();
            os.write(postData.getBytes("UTF-8"));
            os.close();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                messageResponse = getMessageResponse(urlConnection);
            } else {
                Log.i(TAG, "http REST response was not OK, was " + urlConnection.getResponseCode());
                // For example, a 404 with message "Not Found" yields "BVFAIL 404 Not Found".
                messageResponse = "BVFAIL " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage();
                Log.i(TAG, "messageResponse is " + messageResponse);
            }

        } catch (Exception e) {
            Log.i(TAG, "  http REST message except (" + e.getMessage() + ") e is (" + e.toString() + ")");
            messageResponse = "BVFAIL " + e.toString();
        } finally {
            urlConnection.disconnect();
        }

        return messageResponse;
    }

    /**
     * Reads the whole reply body line by line and joins the lines with no separator, so "a\nb"
     * becomes "ab". The reader uses the platform default charset. Read errors return "BVFAIL "
     * plus the exception text.
     */
    public static String getMessageResponse(HttpURLConnection urlConnection) {
        String messageResponse = null;
        StringBuffer sbMessageResponse = new StringBuffer();
        InputStream response = null;

        try {
            response = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(response));
            String oneLine = null;
            while ((oneLine = reader.readLine()) != null) {
                sbMessageResponse.append(oneLine);
            }

            messageResponse = sbMessageResponse.toString();

        } catch (Exception e) {
            Log.i(TAG, "getMessageResponse: Error reading InputStream " + e.getMessage());
            e.printStackTrace();
            messageResponse = "BVFAIL " + e.toString();
        } finally {
            try {
                if (response != null) {
                    // Closing the buffered stream also closes the connection's input stream that
                    // it wraps.
                    response.close();
                }
            } catch (IOException e) {
                Log.i(TAG, "Error closing InputStream");
            }
        }

        return messageResponse;
    }

    /**
     * Returns a saved server name unchanged, including the no-server sentinel string. If nothing
     * is saved, it returns null unless the IP list has exactly one entry. In that case the first
     * entries of all three arrays are saved and returned, so the name and director arrays must
     * have at least one entry too.
     */
    public static String getVPNProfileName(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String vpnServerNameResult = sharedPreferences.getString(
                context.getString(R.string.prefVpnServerName), null);

        if (vpnServerNameResult != null) {
            String selectNoServer = context.getString(R.string.selectNoServer);
            if (vpnServerNameResult.equals(selectNoServer)) {
                vpnServerNameResult = selectNoServer;
            }
        } else {
            // vpnServerName was never saved, see if there is only one server in the array lists
            // and if so pick it
            String[] vpnServerIpList = context.getResources().getStringArray(R.array.vpnServerIpList);
            String[] vpnServerNameList = context.getResources().getStringArray(R.array.vpnServerNameList);
            String[] directorIpList = context.getResources().getStringArray(R.array.directorIpList);
            if (vpnServerIpList.length == 1) {
                // Store away the only vpn server ip and name and return as the vpn name
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(context.getString(R.string.prefVpnServerIp), vpnServerIpList[0]);
                editor.putString(context.getString(R.string.prefVpnServerName), vpnServerNameList[0]);
                editor.putString(context.getString(R.string.prefDirectorIp), directorIpList[0]);
                // commit() writes synchronously, so a later call in the same flow finds the saved
                // name and skips this branch.
                editor.commit();
                // Keeps the shared static in SetupVpnStatus in step with the preference just
                // written.
                SetupVpnStatus.vpnServerIp = vpnServerIpList[0];
                vpnServerNameResult = vpnServerNameList[0];
            } else {
                vpnServerNameResult = null;
            }
        }

        return vpnServerNameResult;
    }

    /**
     * Reads the name through getVPNProfileName, so it can save the single configured server as a
     * side effect; null there returns false.
     */
    public static boolean selectNoServer(Context context) {
        boolean selectNoServer = false;
        String vpnName = getVPNProfileName(context);
        if (vpnName != null) {
            selectNoServer = vpnName.equals(context.getString(R.string.selectNoServer));
        }
        return selectNoServer;
    }

    /**
     * Compares only the given name with the sentinel and never touches preferences; null gives
     * false.
     */
    public static boolean selectNoServer(Context context, String vpnName) {
        boolean selectNoServer = false;
        if (vpnName != null) {
            selectNoServer = vpnName.equals(context.getString(R.string.selectNoServer));
        }
        return selectNoServer;
    }

    public static float getMyBatteryLevel(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // Registering a null receiver for the sticky battery broadcast returns its last Intent
        // without subscribing.
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);

        // Returns the raw EXTRA_LEVEL, not a percentage of EXTRA_SCALE; a level of 57 gives 57.0,
        // and a missing extra gives -1.0.
        float batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

        return batteryLevel;

    }

    public static String getDistanceAsString(Location location) {
        float distanceInMeters = 0.0f;
        // Measures from NetworkManager's current location to the given one in meters; a null
        // current location is not checked here.
        distanceInMeters = NetworkManager.getInstance().getCurrentLocation().distanceTo(location);
        double metersToMiles = 0.000621371192;
        double convertedDistance = distanceInMeters * metersToMiles;
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        // The "#.##" pattern keeps at most two decimals and drops trailing zeros: 1000 m gives
        // 0.6214 miles, formatted as "0.62".
        String distanceAsString = decimalFormat.format(convertedDistance);
        return distanceAsString;
    }

    public static void sendOngoingNotification(Activity activity) {
        // Set the click listener to restart the app
        Intent intent = new Intent(activity, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the banner and
        // refreshes it on each call.
        PendingIntent pIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity);

        Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.atntlogo);

        // setDefaults is called twice in this chain; the later DEFAULT_SOUND | DEFAULT_LIGHTS call
        // replaces DEFAULT_ALL. Ongoing with auto-cancel off means a tap does not dismiss the
        // banner, and cancelOngoingNotification is the way to remove it.
        builder.setAutoCancel(false).setOngoing(true).setDefaults(Notification.DEFAULT_ALL).setWhen(System.currentTimeMillis())
                // The status bar icon
                .setSmallIcon(R.drawable.notification_status_bar_icon)
                        // The text that flashes in the status bar when the notification first presents.
                .setTicker(activity.getString(R.string.app_name))
                        // Title of the notification
                .setContentTitle(activity.getString(R.string.app_name))
                        // Main text field
                .setContentText("Sponsored Data powered by Example Networks")
                        // Sound and lights
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                        // The pending intent to launch.
                .setContentIntent(pIntent)
                        // Longer text that shows if the text wraps and can be expanded.
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("Sponsored Data powered by Example Networks"))
                        // Large icon to display next to the text and title
                .setLargeIcon(icon)
                        // Empty content info
                .setContentInfo("");

        // Accent color is set only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ActivityCompat.getColor(activity, R.color.ff1191d1));
        }

        NotificationManager notificationManager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    public static void cancelOngoingNotification(Activity activity) {
        NotificationManager notificationManager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(NOTIFICATION_ID);
    }


    /**
     * A null or empty message only logs an error. On Marshmallow and later it posts a full-screen
     * notification. Earlier versions start PopupService instead. The branches use different
     * extras: the notification Intent carries reason under "pendingIntentReason" and the text
     * under "message", while the service Intent carries the text under "msg" and messageType under
     * "type". Each branch ignores the other's extra parameter.
     */
    public static void generateNotificationWithMessage(Activity activity, String message, String eventName, String reason, int messageType) {
        if (message == null || message.length() == 0) {
            Log.e(TAG, "generateNotificationWithMessage() message for notification is null or length 0");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Set the click listener to restart the app
                Intent intent = new Intent(activity, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                // Data handed to the main activity on return
                intent.putExtra("pendingIntentReason", reason);
                intent.putExtra("message", message);
                intent.putExtra("eventName", eventName);

                // Its own request code keeps these extras off the ongoing notification's intent.
                PendingIntent pIntent = PendingIntent.getActivity(activity, MESSAGE_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(activity);

                // setDefaults is called twice in this chain; the later call leaves only
                // DEFAULT_LIGHTS. Auto-cancel removes the notification when it is tapped, even
                // though it is also marked ongoing.
                builder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL).setWhen(System.currentTimeMillis())
                        // The status bar icon
                        .setSmallIcon(getNotificationIcon())
                                // The text that flashes in the status bar when the notification first presents.
                        .setTicker(activity.getString(R.string.app_name))
                                // Title of the notification
                        .setContentTitle(activity.getString(R.string.app_name))
                                // Main text field
                        .setContentText(message)
                                // Sound, vibrate, etc, we don't want sound or vibrate
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                                // The pending intent to launch when the user clicks on the notification
                        .setContentIntent(pIntent)
                                // Longer text that shows if the text wraps and can be expanded.
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message))
                        .setOngoing(true)
                                // Empty content info
                        .setContentInfo("");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int statusBarNotificationColor = activity.getResources().getColor(R.color.ff1191d1);
                    builder.setColor(statusBarNotificationColor);
                }

                // Full screen notification, Marshmallow and up
                builder.setFullScreenIntent(pIntent, true);

                NotificationManager notificationManager =
                        (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

                // A new message replaces any earlier one still showing, since all share
                // MESSAGE_NOTIFICATION_ID.
                notificationManager.notify(MESSAGE_NOTIFICATION_ID, builder.build());
            } else {
                // Pre marshmallow use the window overlay popup
                Intent intent = new Intent(activity, PopupService.class);
                intent.putExtra("msg", message);
                intent.putExtra("type", messageType);
                intent.putExtra("eventName", eventName);
                // The service receives the text under "msg" rather than "message", so readers of
                // each branch must use that branch's keys.
                activity.startService(intent);
            }
        }
    }

    // Set icon to be transparent for Lollipop and to use the app icon for below Lollipop
    private static int getNotificationIcon() {
        boolean isLollipopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return isLollipopOrLater ? R.drawable.app_icon_transparent : R.drawable.app_icon;
    }

    // Version name and code followed by the first six characters of the UDID
    public static String getVersionFieldDisplay(Context context) {
        String versionFieldDisplay = null;

        // Requires an ANDROID_ID of at least six characters, or substring throws
        // StringIndexOutOfBoundsException before the version lookup.
        String UDID = Utils.getUDID(context).substring(0, 6);
        String version = "Unknown-";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // With versionName "1.2", versionCode 5 and UDID "a1b2c3d4", the result is "V
            // 1.2.5-a1b2c3". If the package lookup fails, it is "Unknown-a1b2c3".
            version = "V " + pInfo.versionName + "." + pInfo.versionCode + "-";
        } catch (Exception e) {
            // No op
        }
        versionFieldDisplay = version + UDID;

        return versionFieldDisplay;
    }
}
