/*
 * Builds an SSL context whose only trust manager is a ViewerTrustManager over a BKS keystore read
 * from a raw resource. It installs that context's socket factory as the process-wide default for
 * HttpsURLConnection. Setup must run before the HTTPS connections that should use it; any
 * connection without its own factory picks it up afterwards.
 */
package com.melbevia.venuezone.vpn;

import android.content.Context;
import android.util.Log;

import com.melbevia.venuezone.R;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SetupHttpsVpnConfig {
	private static final String logTag = SetupHttpsVpnConfig.class.getSimpleName();
	private static final String keyStorePassword = "KEYSTORE_PASSWORD";
	
	Context context;
	TrustManagerFactory trustManagerFactory;

    public SetupHttpsVpnConfig(Context context) {
        this.context = context;
    }
	
	/**
	 * Any load failure, including a wrong password or format, is rethrown unchecked.
	 */
	private KeyStore loadKeyStore() {
		try {
			KeyStore ks = KeyStore.getInstance("BKS");
			InputStream in = context.getResources().openRawResource(R.raw.broadviewtruststore);
	        try {
	            ks.load(in, keyStorePassword.toCharArray());
	        } finally {
	            in.close();
	        }
	        return ks;
	        
		} catch(Exception e) {
	        throw new RuntimeException(e);
	    }
	}
	
	public void Setup() {
		try{
			// Errors from the keystore or context are only logged, so on failure the earlier
			// default factory stays in place.
			KeyStore keyStore = loadKeyStore();
	        ViewerTrustManager tm = new ViewerTrustManager(keyStore);              
	        TrustManager[] trustManagers = new TrustManager[] {tm};
			
	        SSLContext sslContext = SSLContext.getInstance("SSL");
	        sslContext.init(null, trustManagers, new SecureRandom());
	        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());	
		}
		catch(Exception e){
			Log.e(logTag, e.toString());
		}
	}
}
