/*
 * Fetches a VPN profile archive over HTTPS on a worker thread, saves it as a .tgz under the app
 * files directory and unpacks its files under a per-profile name prefix. The worker sends a JSON
 * PUT and streams the answer to disk. For each progress value or result code it puts an entry in a
 * bounded queue and posts progressUpdater. handleProgress then runs on the thread that built the
 * object, takes one value per post and hands only final codes to the activity given as context. An
 * MD5 stored by an earlier download is sent as profilehash, and a 204 answer is reported as
 * ALL_SUCCESS_NO_UPDATE.
 */
package com.melbevia.venuezone.vpn;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.melbevia.venuezone.application.VenuApp;
import com.melbevia.venuezone.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.json.JSONObject;

public class DownloadVPNConfig {
    static final String LOG_TAG = DownloadVPNConfig.class.getSimpleName();
    /**
     * Download progress runs from 0 to this value, and unpacking then reports 80 before it
     * extracts anything.
     */
    static final int DOWNLOAD_PROGRESS_END = 70;
    static final int UNPACK_PROGRESS_START = 80;

    // Return value constants
    public static final int UNPACK_SUCCESS = 100;
    /**
     * Codes below 0 or above 100 are final results that handleProgress passes on; UNPACK_SUCCESS
     * is raised to ALL_SUCCESS before it is queued.
     */
    public static final int ALL_SUCCESS = 200;
    public static final int ALL_SUCCESS_NO_UPDATE = 300;
    public static final int IO_FAIL = -1;
    public static final int DOWNLOAD_FAIL = -2;
    public static final int TIMEOUT_FAIL = -3;

    private String profileName = null;
    private String filesDir;
    private String udid;
    private String profilePrefix;
    /**
     * Carries both percentages and final codes from the worker to the handler thread; with 128
     * slots, put blocks the worker while all are full.
     */
    private final ArrayBlockingQueue<Integer> progressQueue = new ArrayBlockingQueue<>(128);

    private Context context;
    private Thread downloadThread;

    /**
     * Built on the constructing thread, which must have a Looper, and every handleProgress call
     * runs on that thread.
     */
    final Handler mHandler = new Handler();
    final Runnable progressUpdater = new Runnable() {

        public void run() {
            handleProgress();
        }
    };

    public DownloadVPNConfig(String profileName, Context context) {
        this.context = context;

        this.profileName = profileName;
        // Ends in "/" so that file names can be appended directly, as for the .tgz path.
        filesDir = this.context.getFilesDir().getPath() + "/";
        udid = Utils.getUDID(this.context);
        profilePrefix = Utils.getVpnProfileNamePrefix(filesDir, profileName);

        // Called once per instance, before any start.
        SetupHttpsVpnConfig httpsReq = new SetupHttpsVpnConfig(this.context);
        httpsReq.Setup();
    }

    public void start() {
        Log.w(LOG_TAG, "Starting download profile " + profileName + " for " + udid);
        // Each call makes a new thread, and cancel acts only on the latest one.
        downloadThread = new Thread() {
            public void run() {
                downloadVpnProfile();
            }
        };
        downloadThread.start();
    }

    /**
     * An interrupt makes a waiting or later put on the queue throw; the worker catches it and
     * reports DOWNLOAD_FAIL.
     */
    public void cancel() {
        if (downloadThread.isAlive() == true) {
            downloadThread.interrupt();
        }
    }

    /**
     * Reads the first line of <prefix><udid>.md5. A missing file, or one with no line (readLine
     * gives null), ends in the catch and returns null, so no hash is sent.
     */
    private String readStoredMd5() {
        FileReader fin = null;
        File file = new File(profilePrefix + udid + ".md5");
        try {
            fin = new FileReader(file);
            BufferedReader reader = new BufferedReader(fin);
            String line = reader.readLine();
            String md5 = line.replaceAll("\\r\\n", "");
            reader.close();
            fin.close();
            Log.w(LOG_TAG, "MD5: " + md5);
            return md5;

        } catch (Exception e) {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return null;
    }


    /**
     * A 204 answer or one of 400 or above queues a single code and returns early; any other answer
     * is saved and unpacked, and the run ends with one final code.
     */
    protected void downloadVpnProfile() {
        int returnCode = DOWNLOAD_FAIL;
        try {
            URL url = new URL(getVpnProfileUrl());
            Log.w(LOG_TAG, "DownloadVpnProfile URL: " + url);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

            // A timeout during connect or read raises SocketTimeoutException and gives
            // TIMEOUT_FAIL.
            connection.setConnectTimeout(25000);
            connection.setReadTimeout(25000);
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");

            JSONObject requestbody = new JSONObject();
            requestbody.put("ueid", VenuApp.getInstance().udID);
            if(VenuApp.getInstance().carrierName!=null && VenuApp.getInstance().carrierName.length() > 0) {
                // Sends ueprofile "att" when the carrier name contains either spelling or equals
                // AT&T, ignoring case.
                if (VenuApp.getInstance().carrierName.contains("AT&T")||VenuApp.getInstance().carrierName.contains("at&t")||VenuApp.getInstance().carrierName.equalsIgnoreCase("AT&T")) {
                    requestbody.put("ueprofile", "att");
                }
            }

            String storedMd5 = readStoredMd5();
            if (storedMd5 != null && !storedMd5.isEmpty()) {
                requestbody.put("profilehash", storedMd5);
            }

            Log.w(LOG_TAG, "DownloadVpnProfile requestbody: " + requestbody.toString());

            byte[] buffer = requestbody.toString().getBytes("UTF-8");

            // Getting the output stream already opens the connection, so the later connect call
            // has no further effect.
            OutputStream os = connection.getOutputStream();
            os.write(buffer);
            os.close();

            connection.connect();

            int iReturnCode = connection.getResponseCode();
            Log.w(LOG_TAG, "Got HTTP response code " + iReturnCode);

            // No body follows a 204, so this is the only value the worker queues for such a run.
            if (iReturnCode == HttpsURLConnection.HTTP_NO_CONTENT) {
                progressQueue.add(ALL_SUCCESS_NO_UPDATE);
                mHandler.post(progressUpdater);
                return;
            }
            // Every code of 400 or more maps to DOWNLOAD_FAIL, with no separate timeout or IO
            // code.
            if (iReturnCode >= HttpsURLConnection.HTTP_BAD_REQUEST) {
                progressQueue.add(DOWNLOAD_FAIL);
                mHandler.post(progressUpdater);
                return;
            }
            int fileLength = connection.getContentLength();
            Log.w(LOG_TAG, "Length of file: " + fileLength);

            // FileOutputStream replaces any archive left by an earlier download of the same
            // profile.
            String tgzFile = filesDir + profileName + ".tgz";

            InputStream input = new BufferedInputStream(connection.getInputStream());
            OutputStream output = new FileOutputStream(tgzFile);

            byte[] data = new byte[1024];
            long total = 0;
            int count;
            int progress = 0;
            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
                // The download fills 0..70 of the bar. For example, 35000 of 70000 bytes gives
                // 35000 * 70 / 70000 = 35. total is a long, so the product does not overflow int.
                // Without a length (-1 for a chunked answer, or 0) no progress is reported.
                if (fileLength > 0) {
                    progress = (int) (total * DOWNLOAD_PROGRESS_END / fileLength);
                    // put waits while the queue is full until the main thread has taken a value.
                    progressQueue.put(progress);
                    mHandler.post(progressUpdater);
                }
            }

            output.flush();
            output.close();
            input.close();

            Log.w(LOG_TAG, profileName + " saved");

            // An IO_FAIL (-1) from unpacking passes through unchanged; only UNPACK_SUCCESS is
            // raised to ALL_SUCCESS, so the activity never receives 100.
            returnCode = unpackProfile(tgzFile);
            if (returnCode == UNPACK_SUCCESS) {
                returnCode = ALL_SUCCESS;
            }


        } catch (SocketTimeoutException e) {
            // Caught before the general handler so that timeouts keep their own code.
            Log.w(LOG_TAG, e.toString());
            returnCode = TIMEOUT_FAIL;
        } catch (Exception e) {
            Log.w(LOG_TAG, e.toString());
            returnCode = DOWNLOAD_FAIL;
        }

        // put waits while 128 values are pending. The post follows only a queued value, so the
        // take in handleProgress always finds one.
        try {
            progressQueue.put(returnCode);
            mHandler.post(progressUpdater);
        } catch (Exception e) {
            Log.w(LOG_TAG, e.toString());
        }
    }

    /**
     * A leading "./" is stripped from each entry name before it is appended to profilePrefix, so
     * with prefix P the entry "./a.ovpn" is written to Pa.ovpn. Directory entries are only logged
     * and no directories are created, so a file whose parent is missing fails to open, and the
     * IOException gives IO_FAIL. An InterruptedException from put is not caught here and goes to
     * the caller.
     */
    private int unpackProfile(String tgzFile) throws IOException, InterruptedException {
        FileInputStream fgzFile = new FileInputStream(tgzFile);
        TarArchiveInputStream tis = new TarArchiveInputStream(new GzipCompressorInputStream(new BufferedInputStream(fgzFile)));
        FileOutputStream fos = null;
        // Stays IO_FAIL unless the whole archive is read without an IOException.
        int tmpReturnCode = IO_FAIL;
        try {
            TarArchiveEntry entry;
            progressQueue.put(UNPACK_PROGRESS_START);
            mHandler.post(progressUpdater);

            while ((entry = tis.getNextTarEntry()) != null) {
                String name = profilePrefix + entry.getName().replaceFirst("\\./", "");

                if (entry.isDirectory() == false) {
                    // Compares canonical paths, so an entry that resolves outside filesDir stops
                    // the unpack with IO_FAIL; files written before it remain.
                    if (!isInsideFilesDir(new File(name))) {
                        throw new IOException("Entry outside of files directory: " + entry.getName());
                    }
                    int count;
                    byte data[] = new byte[1024];
                    fos = new FileOutputStream(name);
                    BufferedOutputStream dest = new BufferedOutputStream(fos);
                    // tis.read returns -1 at the end of the current entry, so each file is written
                    // in full before the next entry is read.
                    while ((count = tis.read(data)) != -1) {
                        dest.write(data, 0, count);
                    }
                    dest.close();
                    fos.close();

                    Log.w(LOG_TAG, name + " saved");
                } else {
                    Log.w(LOG_TAG, "A directory");
                }
            }
            tis.close();
            fgzFile.close();

            tmpReturnCode = UNPACK_SUCCESS;

        } catch (IOException e) {
            Log.w(LOG_TAG, "Failed to process tgz file:" + e.toString());
            // Closes the streams on failure as well; fos is the last file opened and may already
            // be closed if its write finished.
            tis.close();
            fgzFile.close();
            if (fos != null) {
                fos.close();
            }
        }

        return tmpReturnCode;
    }

    /**
     * The trailing separator keeps a sibling path from passing: with filesDir /d/files,
     * /d/files2/x does not start with /d/files/.
     */
    private boolean isInsideFilesDir(File file) throws IOException {
        String base = new File(filesDir).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * The cast below requires the constructor's context to be a MainVpnActivity; percentages from
     * 0 to 100 are only logged.
     */
    private void handleProgress() {
        int progressStatus = IO_FAIL;
        try {
            // Each post of progressUpdater follows exactly one queued value, so each run takes
            // one. If take is interrupted, -1 (IO_FAIL) is reported.
            progressStatus = progressQueue.take();
        } catch (Exception e) {
            Log.w(LOG_TAG, e.toString());
        }

        Log.w(LOG_TAG, "progressStatus: " + progressStatus);

        // only final results (failures and success codes above 100) go to the activity
        if ((progressStatus < 0) || (progressStatus > 100)) {
            ((MainVpnActivity) context).handleConfigDownloadReturn(progressStatus);
        }
    }

    /**
     * Read on each download from the current event. A null event or URL makes the worker's try
     * fail, and the run reports DOWNLOAD_FAIL.
     */
    private String getVpnProfileUrl() {
        return VenuApp.getInstance().getEvent().vpnProfileURL;
    }
    
    

}
