package com.daltetra.httppinnedclient;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Contexto SSL que presenta el certificado de cliente PKCS#12, confia en la CA indicada y solo
 * acepta el servidor cuya clave publica coincide con la esperada.
 * 
 *
 */
public class HttpSSLSocketFactory {

	private final SSLContext sslContext;

	/**
	 * @param trustStore Almacen (vacio) donde se guarda la CA de confianza
	 * @param authParams Certificados y clave publica esperada
	 * @throws Exception
	 */
	public HttpSSLSocketFactory(KeyStore trustStore, AuthenticationParameters authParams) throws Exception {
		// Certificado de cliente
		char[] password = authParams.getClientCertificatePassword().toCharArray();
		// The one password opens the PKCS#12 file and also its private key, so both must have been
		// protected with the same password.
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(authParams.getClientCertificate(), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);

		// CA de confianza
		CertificateFactory cf = CertificateFactory.getInstance(Constants.X509_FIELD);
		// The trust store must already be loaded, for instance with load(null, null), or
		// setCertificateEntry throws. The alias "ca" replaces any earlier entry under that name.
		trustStore.setCertificateEntry("ca", cf.generateCertificate(
				new ByteArrayInputStream(authParams.getCaCertificate().getBytes("US-ASCII"))));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(Constants.X509_FIELD);
		tmf.init(trustStore);

		sslContext = SSLContext.getInstance("TLS");
		// A null SecureRandom lets the provider pick its default source.
		sslContext.init(kmf.getKeyManagers(),
				new TrustManager[] { new PinnedTrustManager((X509TrustManager) tmf.getTrustManagers()[0], authParams.getServerPublicKey()) }, null);
	}

	public SSLContext getSSLContext() {
		return sslContext;
	}

	/**
	 * Comprueba la cadena del servidor contra la CA y su clave publica contra la esperada.
	 */
	private static class PinnedTrustManager implements X509TrustManager {

		private final X509TrustManager caTrustManager;
		private final String publicKey;

		PinnedTrustManager(X509TrustManager caTrustManager, String publicKey) {
			this.caTrustManager = caTrustManager;
			this.publicKey = publicKey;
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			if (chain == null) {
				throw new CertificateException(Constants.CERTIFICATE_ARRAY_NULL);
			}
			if (chain.length == 0) {
				throw new CertificateException(Constants.CERTIFICATE_IS_EMPTY);
			}
			// Se mira la clave del servidor: authType cambia con la version de TLS (ECDHE_RSA, GENERIC...)
			if (!Constants.RSA_FIELD.equals(chain[0].getPublicKey().getAlgorithm())) {
				throw new CertificateException(Constants.CERTIFICATE_AUTH_TYPE_NOT_RSA);
			}
			// The CA chain is checked before the pin, so a chain from another CA fails here even
			// when its key would match.
			caTrustManager.checkServerTrusted(chain, authType);

			// BigInteger(1, ...) reads the bytes as unsigned, and toString(16) gives lower-case
			// hex without leading zeros. For example, bytes 30 82 01 22 give "30820122".
			String encoded = new BigInteger(1, chain[0].getPublicKey().getEncoded()).toString(16);
			if (!publicKey.equalsIgnoreCase(encoded)) {
				throw new CertificateException(Constants.CERTIFICATE_EXPECTED_PUBLIC_KEY + publicKey);
			}
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// Client chains go only to the CA check; the pin applies to the server alone.
			caTrustManager.checkClientTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return caTrustManager.getAcceptedIssuers();
		}
	}
}
