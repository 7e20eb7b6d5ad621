/*
 * Drives the first-run path from the terms page to the main screen, then back to the policy page
 * through the side menu, on a Robolectric host built for the test. Both pages are a
 * WebviewActivity. The title helper reads the toolbar text view, and loadedUrl reads the shadow
 * WebView's last loaded URL. Accepting takes the accept link and then the dialog's positive
 * button, and only after both is privacyFlag stored and MainActivity on top.
 */
package com.melbevia.venuezone.jobs;

import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melbevia.venuezone.Host;
import com.melbevia.venuezone.R;
import com.melbevia.venuezone.activities.MainActivity;
import com.melbevia.venuezone.activities.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WebviewTest {

    /** The terms page titled and accepted on first run, the policy page read-only from the side menu. */
    @Test
    public void termsAreAcceptedOnceAndThePolicyIsReadOnlyFromTheMenu() {
        Host host = new Host("WebviewTest-1");
        host.launch();
        // With no terms accepted yet, the launch ends on a WebviewActivity, and runUntil must
        // report that within 15000 or the test fails.
        assertTrue(host.runUntil(() -> host.top() instanceof WebviewActivity, 15000));
        WebviewActivity terms = host.top(WebviewActivity.class);
        assertEquals("Terms of Use", title(terms));
        assertEquals("https://director.example/pages/terms", loadedUrl(terms));
        assertEquals(View.VISIBLE, terms.findViewById(R.id.textviewAccept).getVisibility());
        terms.findViewById(R.id.textviewAccept).performClick();
        host.idle();
        assertEquals(host.app.getString(R.string.accept_terms_and_policies), Host.dialogText());
        ((MaterialDialog) Host.dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        host.idle();
        // The flag is a string preference, so it is compared with "true" rather than read as a
        // boolean; null would mean acceptance never stored it.
        assertEquals("true", PreferenceManager.getDefaultSharedPreferences(host.app).getString("privacyFlag", null));
        MainActivity main = host.top(MainActivity.class);
        assertNotNull(main);

        // The menu toggle is clicked first, so the policy entry is reached through the open side
        // menu.
        main.findViewById(R.id.imageViewToggle).performClick();
        main.findViewById(R.id.leftMenuPolicyTV).performClick();
        host.idle();
        WebviewActivity policy = host.top(WebviewActivity.class);
        assertEquals("Privacy Policy", title(policy));
        assertEquals("https://director.example/pages/privacy", loadedUrl(policy));
        // This is the same activity as the terms page, but here the accept link is GONE, which is
        // what leaves the policy page read-only.
        assertEquals(View.GONE, policy.findViewById(R.id.textviewAccept).getVisibility());
    }

    private static String title(WebviewActivity page) {
        return ((TextView) page.findViewById(R.id.textviewToolbarTitle)).getText().toString();
    }

    private static String loadedUrl(WebviewActivity page) {
        return shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
    }
}
