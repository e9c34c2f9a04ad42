package com.daltetra.httppinnedclient;

import java.io.InputStream;

/**
 * Parametros de autenticacion de la conexion segura: certificado de cliente (PKCS#12) con su
 * clave, certificado de la CA (PEM) y clave publica esperada del servidor.
 * 
 *
 */
public class AuthenticationParameters {

	/**
	 * Read once by KeyStore.load when HttpSSLSocketFactory is built, so a stream that has already
	 * been read cannot build a second factory.
	 */
	private InputStream clientCertificate;
	private String clientCertificatePassword;
	/**
	 * PEM text, turned into bytes as US-ASCII before parsing.
	 */
	private String caCertificate;
	private String serverPublicKey;

	public InputStream getClientCertificate() {
		return clientCertificate;
	}

	public void setClientCertificate(InputStream clientCertificate) {
		this.clientCertificate = clientCertificate;
	}

	public String getClientCertificatePassword() {
		return clientCertificatePassword;
	}

	public void setClientCertificatePassword(String clientCertificatePassword) {
		this.clientCertificatePassword = clientCertificatePassword;
	}

	public String getCaCertificate() {
		return caCertificate;
	}

	public void setCaCertificate(String caCertificate) {
		this.caCertificate = caCertificate;
	}

	public String getServerPublicKey() {
		return serverPublicKey;
	}

	/**
	 * @param serverPublicKey Clave publica del servidor: SubjectPublicKeyInfo DER en hexadecimal
	 */
	public void setServerPublicKey(String serverPublicKey) {
		// Compared ignoring case, so upper- or lower-case hex both match, with no spaces or
		// separators.
		this.serverPublicKey = serverPublicKey;
	}
}
