/*
 * Builds an X509 trust manager from the platform's default TrustManagerFactory algorithm,
 * initialised with the given key store, and passes each certificate check and the accepted-issuer
 * list on to it.
 */
package brabenia.wherami.common.http;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the certificate chains that validate against the given key store.
 */
public class MyTrustManager implements X509TrustManager {
	private X509TrustManager trustManager;

	public MyTrustManager(KeyStore keyStore) {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(keyStore);
			// When the factory returns more than one X509TrustManager, the last one in its array
			// is the one kept.
			for (TrustManager tm : factory.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					trustManager = (X509TrustManager) tm;
				}
			}
		} catch (NoSuchAlgorithmException e) {
			// A missing default algorithm is a platform condition, so it becomes a state exception
			// rather than an argument one.
			throw new IllegalStateException(e);
		} catch (KeyStoreException e) {
			// A key store the factory cannot read is reported as the caller's bad argument.
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Throws CertificateException when the server's chain does not validate against the key
		// store's certificates.
		trustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return trustManager.getAcceptedIssuers();
	}
}
