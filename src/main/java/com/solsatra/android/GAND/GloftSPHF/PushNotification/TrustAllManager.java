/*
 * Checks client and server certificate chains against the platform trust store. It builds a fresh
 * default trust manager on each call and throws CertificateException when a chain fails or no
 * manager can be built.
 */
package com.solsatra.android.GAND.GloftSPHF.PushNotification;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager {
	// Certificate checks are delegated to the platform's default trust manager
	private static X509TrustManager defaultTrustManager() throws CertificateException {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
			// A null KeyStore makes the factory use the platform's default trust store.
			factory.init( (KeyStore) null );
			for( TrustManager manager : factory.getTrustManagers() ) {
				if( manager instanceof X509TrustManager ) {
					return (X509TrustManager) manager;
				}
			}
		} catch( GeneralSecurityException e ) {
			// Setup errors are rethrown as CertificateException, so a lookup failure rejects the
			// chain rather than passing it.
			throw new CertificateException( e );
		}
		throw new CertificateException( "No default X509TrustManager available" );
	}

	@Override
	public void checkClientTrusted( X509Certificate[] chain, String authType ) throws CertificateException {
		defaultTrustManager().checkClientTrusted( chain, authType );
	}

	@Override
	public void checkServerTrusted( X509Certificate[] chain, String authType ) throws CertificateException {
		defaultTrustManager().checkServerTrusted( chain, authType );
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Reports no accepted issuers; checks still run against the default store.
		return new X509Certificate[0];
	}
}
