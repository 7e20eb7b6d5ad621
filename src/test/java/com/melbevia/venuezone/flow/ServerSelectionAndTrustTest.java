/*
 * Robolectric tests for two parts of MainVpnActivity's setup. The first test starts
 * MainVpnActivity for a Host built with a null id and answers with RESULT_OK. It checks that
 * SelectServerInitialInstallActivity then shows SelectServerInitialInstall with the server name
 * preference already stored. Backing out must return to MainVpnActivity with that profile name, in
 * the download state. The second test loads the raw BKS trust store into ViewerTrustManager: the
 * store's first certificate must pass, and a separate PEM certificate must be refused.
 */
package com.melbevia.venuezone.flow;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.melbevia.venuezone.Host;
import com.melbevia.venuezone.R;
import com.melbevia.venuezone.vpn.MainVpnActivity;
import com.melbevia.venuezone.vpn.SelectServerInitialInstall;
import com.melbevia.venuezone.vpn.SelectServerInitialInstallActivity;
import com.melbevia.venuezone.vpn.ViewerTrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The server selection MainVpnActivity falls back to, and the profile download's trust store. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ServerSelectionAndTrustTest {
    /**
     * PEM text parsed by CertificateFactory in the trust test; the test only requires that
     * ViewerTrustManager refuses it.
     */
    private static final String OTHER_CERTIFICATE = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBRTCB7aADAgECAggEm9PLt2MW+zAKBggqhkjOPQQDAjAYMRYwFAYDVQQDEw1v\n"
            + "dGhlci5leGFtcGxlMB4XDTI0MDEwMTE1MTQ1M1oXDTQzMTIyNzE1MTQ1M1owGDEW\n"
            + "MBQGA1UEAxMNb3RoZXIuZXhhbXBsZTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IA\n"
            + "BCAdi+tvpFMN7NXL2mS8K5l3g5cMEtHlOmlNCEcGvtbr73HiiE5Kf4MXYWaVbT27\n"
            + "qXxSr6UvbYUEj/3gN8e4pgmjITAfMB0GA1UdDgQWBBQtKla8G0LB33rb39qtPKcU\n"
            + "/yOkQTAKBggqhkjOPQQDAgNHADBEAiBQVOVAb5mngEZDnXF8MxvYaTL97vRHflK+\n"
            + "1/L/dMG4OQIgDhYFjjxhej9OOxfRaRwGKZUs/Xd/pYgZCe9uL1vyQ7g=\n"
            + "-----END CERTIFICATE-----\n";

    @Test
    public void aPhoneWithoutAnIdChoosesAServerFirst() {
        // The null id stands for a phone with no stored id, the case the test expects to route to
        // server selection instead of connecting.
        Host host = new Host(null);
        // FLAG_ACTIVITY_NEW_TASK is required by Android when an activity is started from a
        // non-activity context such as the application.
        host.app.startActivity(new Intent(host.app, MainVpnActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.idle();
        // The selection screen is looked up only after this answer, so the flow has moved past the
        // request MainVpnActivity made while idling.
        host.answer(Activity.RESULT_OK);
        SelectServerInitialInstallActivity selection = host.top(SelectServerInitialInstallActivity.class);
        assertTrue(selection.getFragmentManager().findFragmentById(android.R.id.content) instanceof SelectServerInitialInstall);
        // Reaching selection already stores the default server name under prefVpnServerName; the
        // back press below carries that value into profileName.
        assertEquals("Venue Zone VPN", PreferenceManager.getDefaultSharedPreferences(host.app)
                .getString(host.app.getString(R.string.prefVpnServerName), null));

        // Backing out of selection returns to MainVpnActivity instead of ending the flow.
        selection.onBackPressed();
        host.idle();
        MainVpnActivity vpn = host.top(MainVpnActivity.class);
        // profileName is private, so it is read by reflection; it must equal the stored
        // preference.
        assertEquals("Venue Zone VPN", ReflectionHelpers.getField(vpn, "profileName"));
        // The profile download runs: the connect timeout would cancel it.
        assertEquals("STATE_DOWNLOAD_CONF", String.valueOf((Object) ReflectionHelpers.getField(vpn, "state")));
    }

    @Test
    public void theTrustStoreTrustsTheDirectorAndNoOtherCertificate() throws Exception {
        Host host = new Host("server-trust-2");
        // The raw resource is read as a BKS keystore; load throws if the type or password does not
        // match the file.
        KeyStore store = KeyStore.getInstance("BKS");
        try (InputStream in = host.app.getResources().openRawResource(R.raw.broadviewtruststore)) {
            store.load(in, "KEYSTORE_PASSWORD".toCharArray());
        }
        ViewerTrustManager trustManager = new ViewerTrustManager(store);
        // The first enumerated alias is taken as the director certificate; the
        // getAcceptedIssuers()[0] check below expects it in first place there too.
        X509Certificate director = (X509Certificate) store.getCertificate(store.aliases().nextElement());
        // A one-element chain holding the stored certificate must be accepted; any
        // CertificateException here fails the test.
        trustManager.checkServerTrusted(new X509Certificate[] {director}, "RSA");
        assertEquals(director, trustManager.getAcceptedIssuers()[0]);

        X509Certificate other = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(OTHER_CERTIFICATE.getBytes("US-ASCII")));
        // The same call with the other certificate must throw CertificateException, so only
        // certificates from the store pass.
        assertThrows(CertificateException.class, () -> trustManager.checkServerTrusted(new X509Certificate[] {other}, "EC"));
    }
}
