/*
 * Acts as the Android system side of a phone for Robolectric runs. The constructor resets static
 * state left in the shared class loader, starts DirectorServer, sets the device id, grants fine
 * location and registers OpenVPNService's binder for bindService. Callers move time with run,
 * runUntil, advance or idle, and each of these ends in serve. serve loops: it pulls the activity
 * and service starts Robolectric recorded, puts activities on its own stack, finishes those marked
 * finishing with phone-like lifecycle and result delivery, and idles the main looper until a pass
 * finds nothing to do. Outside intents land in systemIntents, answer replies to those that wanted
 * a result, and reportScreen tells screenListener about each new top dialog or activity.
 */
package com.melbevia.venuezone;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.melbevia.venuezone.application.WebService;
import com.melbevia.venuezone.receivers.WifiReceiver;
import com.melbevia.venuezone.utils.AnalyticsApplication;
import com.melbevia.venuezone.utils.GeofenceManager;
import com.melbevia.venuezone.utils.NetworkManager;
import com.melbevia.venuezone.utils.VpnFlowManager;
import com.melbevia.venuezone.vpn.SetupVpnStatus;

import org.robolectric.util.ReflectionHelpers;

import de.blinkt.openvpn.core.OpenVPNService;
import director.DirectorServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part under Robolectric, shared by the start and the tests: it gives the phone its
 * id, permission and location fixes, starts each activity and service the app asks for, hands
 * bindService the real service's binder, returns results and runs the main looper. The app's own
 * classes do the rest.
 */
public class Host {
    public interface ScreenListener {
        void onScreen(String name, View root);
    }

    public final Application app;
    /**
     * Activities in start order with the top last; startActivity and finish keep this list in step
     * with the lifecycle calls they make.
     */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents of activities outside the app (settings, browser, maps, store) the app asked for. */
    public final List<Intent> systemIntents = new ArrayList<>();
    /**
     * One controller per service class, created on first need by service(), so repeated starts and
     * the bind in the constructor reach the same instance.
     */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * When null, reportScreen returns at once and no screens are reported.
     */
    public ScreenListener screenListener;
    /**
     * Maps an activity started with a request code to {requesting activity, intent}; finish
     * removes the entry and sends the result back if the requester is still on the stack.
     */
    private final Map<Activity, Object[]> requesters = new HashMap<>();
    /**
     * Activities moved to stopped because another was started above them; finish uses membership
     * to skip a second pause and stop, and to know whether the one below needs a restart.
     */
    private final java.util.Set<Activity> stopped = new java.util.HashSet<>();
    /**
     * {requesting activity, intent} pairs for outside activities started with a request code,
     * oldest first; answer takes them from the front.
     */
    private final List<Object[]> systemRequests = new ArrayList<>();
    /**
     * Compared by identity, so a dialog or activity is reported once until another screen replaces
     * it.
     */
    private Object lastScreen;

    /** Starts the director stand-in and boots the phone with the given ANDROID_ID. */
    public Host(String androidId) {
        // Runs before the application is fetched and the VPN service is built, so those start from
        // cleared statics rather than an earlier test's objects.
        freshProcess();
        DirectorServer.start();
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, androidId);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Only the network provider is switched on here; locationServices sets both providers.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Built through service(), so the instance whose binder is registered for bindService is
        // the same one serve later sends start commands to.
        ServiceController<OpenVPNService> vpn = service(OpenVPNService.class, new Intent(app, OpenVPNService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                vpn.get().onBind(new Intent("de.blinkt.openvpn.START_SERVICE")));
    }

    /**
     * Robolectric keeps one class loader for all tests, so a new test would find the last one's
     * singletons: they are cleared here as a new process would have them.
     */
    private static void freshProcess() {
        // A VpnFlowManager left by an earlier test is asked to stopSendingLocation before its
        // reference is dropped.
        Object flow = ReflectionHelpers.getStaticField(VpnFlowManager.class, "instance");
        if (flow != null) {
            ((VpnFlowManager) flow).stopSendingLocation();
        }
        // Every static field of these four classes that is not final is set to null; final statics
        // cannot be reassigned and keep their values.
        for (Class<?> type : new Class<?>[] {VpnFlowManager.class, GeofenceManager.class, NetworkManager.class, WebService.class}) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
                    ReflectionHelpers.setStaticField(type, field.getName(), null);
                }
            }
        }
        AnalyticsApplication.mTracker = null;
        // Butter Knife's click debouncing keeps this static flag; it is set to true so the first
        // click of a test is not swallowed because of a click from an earlier test.
        ReflectionHelpers.setStaticField(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
        ReflectionHelpers.setStaticField(WifiReceiver.class, "mWifiState", 101);
        // SetupVpnStatus keeps VPN setup progress in public statics; they are put back to their
        // start values so no connection, permission or retry count carries over.
        SetupVpnStatus.connectionUp = false;
        SetupVpnStatus.permissionGranted = false;
        SetupVpnStatus.numPermissionCancelled = 0;
        SetupVpnStatus.maxRetryReached = false;
        SetupVpnStatus.vpnServerIp = null;
    }

    /** A location fix from both providers, as the phone's GPS would give it. */
    public void fix(double latitude, double longitude) {
        LocationManager manager = locationManager();
        // Both providers get the same fix with 10 m accuracy, the current wall time and the
        // current elapsed-realtime stamp, so a check on either provider or on the fix's age sees a
        // current location.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(10f);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
        }
        // Lets listeners posted to the main looper by the new fix run before fix returns.
        idle();
    }

    public LocationManager locationManager() {
        return (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
    }

    /** The phone joins (or leaves) a Wi-Fi network; mobile data stays as the other way out. */
    public void wifi(boolean on) {
        // Leaving Wi-Fi makes mobile the active network rather than none; network(-1) is the way
        // to have no connection.
        network(on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE);
        // Sent after the network is set, so a receiver that reads connectivity on this broadcast
        // sees the new type.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        idle();
    }

    /** The active network's type, or -1 for none. */
    public void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network; any other is reported as connected and
        // available, e.g. TYPE_WIFI for wifi(true).
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The person switches location services on or off in the phone's settings. */
    public void locationServices(boolean on) {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        idle();
    }

    /** The person accepted the terms on an earlier run. */
    public void acceptedTerms() {
        // commit writes at once, so a launch right after already finds the value.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("privacyFlag", "true").commit();
    }

    /** Starts the activity of the manifest's MAIN/LAUNCHER intent. */
    public Activity launch() {
        // The launcher activity is resolved from the manifest rather than named in code, so the
        // test follows whichever activity the manifest marks.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, info.activityInfo.name);
        // FLAG_ACTIVITY_NEW_TASK is required for a start from the application context; the start
        // is only recorded here, and idle runs serve, which builds the activity and pushes it so
        // top() can return it.
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        idle();
        return top();
    }

    public Activity top() {
        // Null when no activity is on the stack.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity top = top();
        // Null when there is no top or it is of another class, so callers can wait for the
        // expected screen.
        return type.isInstance(top) ? (T) top : null;
    }

    /** Runs for the given real time, the main looper's clock following it. */
    public void run(long millis) {
        // Each step sleeps 20 ms of real time and then moves the paused main looper 20 ms, so work
        // on other threads and delays posted to the main looper advance together; e.g. run(300)
        // makes about 15 steps.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            serve();
        }
    }

    /** Runs until the condition holds or the real time runs out; says whether it held. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one that already holds returns true at
        // once even with millis 0; otherwise it is rechecked after each 20 ms run.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(20);
        }
        return true;
    }

    /** Moves the clock on at once, as when a person waits. */
    public void advance(long millis) {
        // Unlike run, no real time passes: only main-looper tasks due within millis run, and work
        // on other threads gets no extra time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        serve();
    }

    public void idle() {
        // Runs only the tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
        serve();
    }

    /** Does what the system does for the app's requests until nothing is left to do. */
    public void serve() {
        boolean busy = true;
        while (busy) {
            busy = false;
            org.robolectric.shadows.ShadowApplication instrumentation = shadowOf(app);
            // Robolectric hands the starts out newest first; the system takes them in order.
            List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
            ShadowActivity.IntentForResult started;
            // Each start sits in both Robolectric queues, so the plain queue is drained in step
            // with the for-result one; startActivity later treats a request code below 0 as a
            // start that wants no result.
            while ((started = instrumentation.getNextStartedActivityForResult()) != null) {
                instrumentation.getNextStartedActivity();
                starts.add(0, started);
            }
            for (ShadowActivity.IntentForResult start : starts) {
                startActivity(start.intent, start.requestCode);
                busy = true;
            }
            Intent serviceIntent;
            while ((serviceIntent = instrumentation.getNextStartedService()) != null) {
                startService(serviceIntent);
                busy = true;
            }
            // Only the highest finishing activity is handled per pass and the loop repeats,
            // because finish changes the stack and can cause more starts.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    finish(stack.get(i));
                    busy = true;
                    break;
                }
            }
            // Runs the callbacks that this pass's starts and finishes posted; the loop ends after
            // a pass that found nothing to start or finish.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Reported once per serve, after the stack has settled.
        reportScreen();
    }

    private void startActivity(Intent intent, int requestCode) {
        // Taken before the stack changes: the result, pause and stop go to this activity.
        Activity requester = top();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // An intent that resolves to no activity or to another package is only recorded, as if an
        // outside app handled it; with a request code it also waits in systemRequests for answer.
        if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
            systemIntents.add(intent);
            if (requestCode >= 0 && requester != null) {
                systemRequests.add(new Object[] {requester, intent});
            }
            return;
        }
        Class<? extends Activity> type = activityClass(info.activityInfo.name);
        // singleTask or FLAG_ACTIVITY_CLEAR_TOP reuses a matching activity anywhere on the stack;
        // singleTop reuses it only when it is the top.
        boolean reuseAnywhere = info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        boolean reuseTop = info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        // The search runs from the top, so the highest match is reused: activities above it are
        // finished top down and it gets the intent through onNewIntent. Example: stack A,B,C with
        // a CLEAR_TOP start of A finishes C, then B, then hands A the intent.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> existing = stack.get(i);
            if (existing.get().getClass() == type && (reuseAnywhere || (reuseTop && i == stack.size() - 1))) {
                while (stack.size() - 1 > i) {
                    finish(stack.get(stack.size() - 1));
                }
                existing.newIntent(intent);
                return;
            }
        }
        // The requester pauses before the new activity is created and stops after it is set up, as
        // on a phone; a requester that is already finishing is left for finish.
        if (requester != null && !requester.isFinishing()) {
            stack.get(stack.size() - 1).pause();
        }
        // setup drives create, start, postCreate, resume and visible in one call.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        stack.add(controller);
        if (requestCode >= 0 && requester != null) {
            requesters.put(controller.get(), new Object[] {requester, intent});
        }
        if (requester != null && !requester.isFinishing()) {
            // The requester is now second from the top, just under the new activity.
            stack.get(stack.size() - 2).stop();
            stopped.add(requester);
        }
    }

    /** The person answers the oldest system screen the app asked a result of (VPN consent, settings). */
    public void answer(int resultCode) {
        // Requests are answered oldest first, and remove(0) throws IndexOutOfBoundsException when
        // none is pending; the original intent comes back with the result code and no data.
        Object[] request = systemRequests.remove(0);
        shadowOf((Activity) request[0]).receiveResult((Intent) request[1], resultCode, null);
        idle();
    }

    // As on a phone: the finishing screen pauses, the one below restarts, gets the result and
    // resumes, and then the finishing screen stops and is destroyed.
    private void finish(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        // Worked out before the removal, since top() changes once the controller leaves the stack.
        boolean wasTop = activity == top();
        stack.remove(controller);
        // An activity already stopped under another is not paused or stopped again; removing it
        // from the set here also keeps destroyed activities out of it.
        boolean wasStopped = stopped.remove(activity);
        if (!wasStopped) {
            controller.pause();
        }
        // The activity below comes back only when the top one finishes and only if it had been
        // stopped; e.g. finishing C on stack A,B,C restarts B.
        ActivityController<? extends Activity> next = wasTop && !stack.isEmpty() && stopped.remove(top())
                ? stack.get(stack.size() - 1) : null;
        if (next != null) {
            next.restart();
        }
        Object[] requester = requesters.remove(activity);
        // A requester no longer on the stack gets nothing; otherwise it receives the code and data
        // the finishing activity set.
        if (requester != null && controllerOf((Activity) requester[0]) != null) {
            shadowOf((Activity) requester[0]).receiveResult((Intent) requester[1],
                    shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
        if (next != null) {
            // topActivityResumed(true) marks the resumed activity as the top resumed one.
            next.resume().topActivityResumed(true);
        }
        if (!wasStopped) {
            controller.stop();
        }
        controller.destroy();
    }

    /**
     * Null once the activity has left the stack; finish uses that to skip results for requesters
     * that are gone.
     */
    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        return null;
    }

    private void startService(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // A known service class reuses its controller, so a repeat start calls onStartCommand
            // on the same instance with the new intent, with flags 0 and start id 1 each time.
            service(type, intent).withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> ServiceController<T> service(Class<T> type, Intent intent) {
        // A controller is created only once per class and only driven to create(); the intent
        // given on later calls is not used.
        ServiceController<T> controller = (ServiceController<T>) services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
        }
        return controller;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The message of the dialog on screen. */
    public static String dialogText() {
        // The cast holds only for a MaterialDialog; the text is that of its content view.
        return ((com.afollestad.materialdialogs.MaterialDialog) dialog()).getContentView().getText().toString();
    }

    /** The dialog on screen, if one is. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it shows, so a dismissed one reads as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void reportScreen() {
        if (screenListener == null) {
            return;
        }
        Dialog dialog = dialog();
        // A showing dialog is reported in place of the activity under it.
        Object screen = dialog != null ? dialog : top();
        // Because lastScreen then held the dialog, an activity that returns to view when its
        // dialog closes is reported again.
        if (screen != null && screen != lastScreen) {
            lastScreen = screen;
            // The decor view covers the whole window, which is what the listener lists and draws.
            View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
            screenListener.onScreen(screen.getClass().getSimpleName(), root);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // A sleep cut short by an interrupt ends early, and the interrupt flag is set again
            // for callers.
            Thread.currentThread().interrupt();
        }
    }
}
