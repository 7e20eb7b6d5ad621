/*
 * Launches to MainActivity with terms accepted and walks through the side menu. The toggle image
 * shows and hides the version text, and help opens WalktroughActivity with a pager and a
 * WalkthoughFragment. Terms opens WebviewActivity on the terms page with the accept view gone, and
 * each logo sends an outside intent whose data is a link. Each opened screen is finished and the
 * looper idled before the next click.
 */
package com.melbevia.venuezone.jobs;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.melbevia.venuezone.Host;
import com.melbevia.venuezone.R;
import com.melbevia.venuezone.activities.MainActivity;
import com.melbevia.venuezone.activities.WalktroughActivity;
import com.melbevia.venuezone.activities.WebviewActivity;
import com.melbevia.venuezone.fragments.walkthrough.WalkthoughFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SideMenuTest {

    /** The side menu opens and closes, shows the version, opens help, terms and both logos' links. */
    @Test
    public void sideMenuOpensHelpTermsAndLogoLinks() {
        Host host = new Host("SideMenuTest-1");
        host.acceptedTerms();
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 15000));
        MainActivity main = host.top(MainActivity.class);
        TextView version = (TextView) main.findViewById(R.id.textViewProductVersion);
        // The version view exists but is not shown while the menu is closed; isShown also takes
        // its ancestors' visibility into account.
        assertFalse(version.isShown());
        main.findViewById(R.id.imageViewToggle).performClick();
        assertTrue(version.isShown());
        // The version text is compared exactly, including the part after the dash.
        assertEquals("V 2.1.0 - SideMe", version.getText().toString());

        main.findViewById(R.id.leftMenuHelpTV).performClick();
        host.idle();
        WalktroughActivity help = host.top(WalktroughActivity.class);
        assertNotNull(help.findViewById(R.id.pager));
        assertTrue(help.getSupportFragmentManager().getFragments().get(0) instanceof WalkthoughFragment);
        // Finishing and idling puts MainActivity back on top so the next menu click acts on it.
        help.finish();
        host.idle();

        main.findViewById(R.id.leftMenuTermsTV).performClick();
        host.idle();
        WebviewActivity terms = host.top(WebviewActivity.class);
        assertEquals("https://director.example/pages/terms", shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
        // When terms are opened from the menu, the accept control must be GONE.
        assertEquals(View.GONE, terms.findViewById(R.id.textviewAccept).getVisibility());
        terms.finish();
        host.idle();

        main.findViewById(R.id.broadviewLogo).performClick();
        host.idle();
        assertEquals("http://www.vendor.example/", lastLink(host));
        main.findViewById(R.id.leftMobvenLogo).performClick();
        host.idle();
        assertEquals("http://developer.example/", lastLink(host));
        main.findViewById(R.id.imageViewToggle).performClick();
        assertFalse(version.isShown());
    }

    private static String lastLink(Host host) {
        // The last entry in systemIntents is the most recent outside intent, and getDataString
        // returns its URI.
        return host.systemIntents.get(host.systemIntents.size() - 1).getDataString();
    }
}
