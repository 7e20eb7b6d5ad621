/*
 * Wraps the X509 trust manager that the default TrustManagerFactory builds from a given key store
 * and forwards every client check, server check and issuer query to it. The constructor keeps the
 * first X509TrustManager the factory yields and throws GeneralSecurityException when there is
 * none, so a built instance always has a delegate.
 */
package com.melbevia.venuezone.vpn;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts exactly the certificate chains that the certificates of the given key store trust.
 */
public class ViewerTrustManager implements X509TrustManager {
	private X509TrustManager trustManager;

	public ViewerTrustManager(KeyStore keyStore) throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		for (TrustManager tm : factory.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				trustManager = (X509TrustManager) tm;
				// Returning here keeps the first match; the throw below is reached only when the
				// factory offers no X509TrustManager.
				return;
			}
		}
		throw new GeneralSecurityException("No X509TrustManager for the key store");
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkServerTrusted(chain, authType);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return trustManager.getAcceptedIssuers();
	}
}
