/*
 * Runs the VPN profile download through MainVpnActivity, and also the archive unpack on its own.
 * download starts the activity, answers its pending request with RESULT_OK and waits until
 * DownloadVPNConfig logs one more line with the given progressStatus, so each step is judged by a
 * new log line rather than by the total. count tallies exact log messages for a tag. After a good
 * download the test also waits for SetupVpnStatus.connectionUp with no activity left on top.
 */
package com.melbevia.venuezone.vpn;

import android.app.Activity;
import android.content.Intent;

import com.melbevia.venuezone.Host;
import com.melbevia.venuezone.application.VenuApp;
import com.melbevia.venuezone.network.models.submodels.SponsoredDataEvent;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;

import director.DirectorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DownloadVPNConfigTest {

    // Rule: a .tgz gives ALL_SUCCESS with the profile unpacked, also sent without a length; the stored hash gets 204 -> ALL_SUCCESS_NO_UPDATE;
    // an error status, or a server whose certificate names another host, DOWNLOAD_FAIL; each reaches MainVpnActivity.
    @Test
    public void downloadCodesReachTheVpnScreen() {
        Host host = new Host("DownloadVPNConfigTest-codes");
        SponsoredDataEvent event = new SponsoredDataEvent();
        event.vpnProfileURL = "https://director.example/Broadview/App/Users/vpnProfile";
        VenuApp.getInstance().setEvent(event);
        File files = host.app.getFilesDir();

        download(host, "progressStatus: 200");
        // The profile and its hash are stored under the host id written twice and joined by a dot,
        // with .ovpn and .md5 extensions.
        assertTrue(new File(files, "DownloadVPNConfigTest-codes.DownloadVPNConfigTest-codes.ovpn").exists());
        assertTrue(new File(files, "DownloadVPNConfigTest-codes.DownloadVPNConfigTest-codes.md5").exists());
        assertTrue(host.runUntil(() -> SetupVpnStatus.connectionUp && host.top() == null, 5000));

        // The .md5 from the first download is still present, and this time the status logged is
        // 300.
        download(host, "progressStatus: 300");
        assertTrue(host.runUntil(() -> SetupVpnStatus.connectionUp && host.top() == null, 5000));

        // Removing the hash forces a full download again, now with director.chunkedProfiles set so
        // the profile arrives without a length.
        new File(files, "DownloadVPNConfigTest-codes.DownloadVPNConfigTest-codes.md5").delete();
        System.setProperty("director.chunkedProfiles", "true");
        try {
            download(host, "progressStatus: 200");
            assertTrue(host.runUntil(() -> SetupVpnStatus.connectionUp && host.top() == null, 5000));
        } finally {
            System.clearProperty("director.chunkedProfiles");
        }
        // None of the runs so far may have logged a failure code on MainVpnActivity.
        assertFalse(ShadowLog.getLogsForTag("MainVpnActivity").stream().anyMatch(log -> log.msg.startsWith("Failed with error code")));

        System.setProperty("director.maintenance", "true");
        try {
            download(host, "progressStatus: -2");
            // The error status has to reach MainVpnActivity, which logs it as a failure code.
            assertTrue(count("MainVpnActivity", "Failed with error code -2") > 0);
        } finally {
            System.clearProperty("director.maintenance");
        }

        int served = DirectorServer.served("PUT /Broadview/App/Users/vpnProfile -> 200");
        // Pointing the profile URL at localhost is the certificate case of the rule above: the
        // download logs -2, and the server's count of PUTs answered 200 does not grow.
        event.vpnProfileURL = "https://localhost/Broadview/App/Users/vpnProfile";
        download(host, "progressStatus: -2");
        assertEquals(served, DirectorServer.served("PUT /Broadview/App/Users/vpnProfile -> 200"));
    }

    // Rule: an archive entry that would land outside the files folder aborts the unpack with IO_FAIL and writes nothing there.
    @Test
    public void unpackRefusesAnEntryOutsideTheFilesFolder() throws Exception {
        Host host = new Host("DownloadVPNConfigTest-unpack");
        File files = host.app.getFilesDir();
        assertTrue(new File(files, "DownloadVPNConfigTest-unpack.d").mkdirs());
        File tgz = new File(files, "evil.tgz");
        byte[] content = "client\n".getBytes("UTF-8");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(tgz)))) {
            // Normalized, ./d/../../escaped.ovpn is ../escaped.ovpn, one level above the folder it
            // is resolved in; the size is set so the tar header matches the bytes written.
            TarArchiveEntry entry = new TarArchiveEntry("./d/../../escaped.ovpn");
            entry.setSize(content.length);
            tar.putArchiveEntry(entry);
            tar.write(content);
            tar.closeArchiveEntry();
        }

        DownloadVPNConfig downloader = new DownloadVPNConfig("DownloadVPNConfigTest-unpack", host.app);
        // unpackProfile is private and returns its code directly, so it is called by reflection on
        // the local archive without any download.
        int code = ReflectionHelpers.callInstanceMethod(downloader, "unpackProfile", ClassParameter.from(String.class, tgz.getPath()));
        host.idle();
        assertEquals(DownloadVPNConfig.IO_FAIL, code);
        // Nothing named escaped.ovpn may appear in the parent of the files folder.
        assertFalse(new File(files.getParentFile(), "escaped.ovpn").exists());
    }

    private static void download(Host host, String status) {
        long before = count("DownloadVPNConfig", status);
        host.app.startActivity(new Intent(host.app, MainVpnActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.idle();
        host.answer(Activity.RESULT_OK);
        assertTrue(host.runUntil(() -> count("DownloadVPNConfig", status) > before, 10000));
    }

    private static long count(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.equals(message)).count();
    }
}
