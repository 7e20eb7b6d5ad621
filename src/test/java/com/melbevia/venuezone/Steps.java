package com.melbevia.venuezone;

import android.app.Activity;

import com.melbevia.venuezone.activities.MainActivity;
import com.melbevia.venuezone.application.VenuApp;
import com.melbevia.venuezone.utils.Enums;
import com.melbevia.venuezone.utils.VpnFlowManager;

import static org.junit.Assert.assertTrue;

/** What a person does on the way to a sponsored session, shared by the tests that start from one. */
public final class Steps {

    /** Terms accepted earlier, the phone at the given place: the app starts and finds it eligible. */
    public static MainActivity eligibleAt(Host host, double latitude, double longitude) {
        host.acceptedTerms();
        host.fix(latitude, longitude);
        host.launch();
        assertTrue(host.runUntil(() -> VpnFlowManager.getInstance().getEligibilityState() == Enums.ELIGIBILITY_STATES.YES, 30000));
        host.run(500);
        return host.top(MainActivity.class);
    }

    /** Taps connect on the event page and gives the VPN consent; the VPN comes up. */
    public static void connect(Host host, MainActivity main) {
        main.findViewById(R.id.imageviewConnect).performClick();
        host.idle();
        host.answer(Activity.RESULT_OK);
        assertTrue(host.runUntil(() -> host.top() == main && VenuApp.getInstance().isVpnConnected(), 20000));
        host.run(500);
    }
}
