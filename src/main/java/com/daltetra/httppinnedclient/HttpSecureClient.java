package com.daltetra.httppinnedclient;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;

/**
 * Clase que proporciona las utilidades necesarias para realizar una conexión segura HTTPS.
 * 
 *
 */
public class HttpSecureClient {

	private Context mContext;
	
	// Codificacion de los parametros de la aplicacion
	private String mEncoding = "UTF-8";
	private HttpVersion mHttpVersion = HttpVersion.HTTP_1_1;
	
	// Almacenan los nombres de los certificados
	private String nameCertFile;
	private String pemCertFile;

	/**
	 * Definicion que permite realizar una llamada HTTP de tipo {@link HttpSecureRequestType HttpSecureRequestType}
	 * enviando el JSON indicado y presentando el certificado de cliente. La respuesta se devuelve al llamante.
	 * @param context Contexto de la aplicacion
	 * @param url Direccion de la aplicacion a lanzar
	 * @param headersHttp Array con los elementos de la cabecera de la llamada (puede ser null)
	 * @param paramsHttp Array con los parametros de la llamada (puede ser null)
	 * @param json JSON a enviar en el cuerpo (puede ser null)
	 * @param requestType Tipo de llamada HTTP
	 * @return Retorna un String con la respuesta HTTP recibida o con el error producido
	 */
	public String getHttpSecureClient(Context context, String url, List<NameValuePair> headersHttp, List<NameValuePair> paramsHttp, 
			String json, HttpSecureRequestType requestType){

		// Stays empty only if nothing sets it; every failure path overwrites it with an error
		// text.
		String response = "";
		
		try{
			this.mContext = context;

			// Crea un almacen de claves vacio del tipo por defecto
			KeyStore trustStore  = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null creates an empty store, so the socket factory starts with no
			// trusted entries of its own.
			trustStore.load(null, null); 

			// Obtenemos los datos desde los recursos de la aplicacion
			int timeoutConnection = Utils.getInteger(this.mContext, Constants.CONNECTION_TIMEOUT_ID, Constants.CONNECTION_TIMEOUT_DEFAULT);
			// Every value falls back to its Constants default when the resource name is absent
			// from the package.
			int timeoutSocket = Utils.getInteger(this.mContext, Constants.SOCKET_TIMEOUT_ID, Constants.SOCKET_TIMEOUT_DEFAULT);
			// Both port values are only logged; the port actually used comes from the URL.
			int portHTTP = Utils.getInteger(this.mContext, Constants.PORT_HTTP_ID, Constants.PORT_HTTP_DEFAULT);
			int portHTTPS = Utils.getInteger(this.mContext, Constants.PORT_HTTPS_ID, Constants.PORT_HTTPS_DEFAULT);
			this.nameCertFile = Utils.getString(this.mContext, Constants.CLIENT_CERT_P12, Constants.CLIENT_CERT_P12_DEFAULT);
			this.pemCertFile = Utils.getString(this.mContext, Constants.CLIENT_CERT_PEM, Constants.CLIENT_CERT_PEM_DEFAULT);

			android.util.Log.d("DEBUG","[timeoutConnection] = "+timeoutConnection);
			android.util.Log.d("DEBUG","[timeoutSocket] = "+timeoutSocket);
			android.util.Log.d("DEBUG","[portHTTP] = "+portHTTP);
			android.util.Log.d("DEBUG","[portHTTPS] = "+portHTTPS);
			android.util.Log.d("DEBUG","[Client Cert P12 Name] = "+this.nameCertFile);
			android.util.Log.d("DEBUG","[Client Cert PEM Name] = "+this.pemCertFile);
			// This logs DEBUG_MODE_ID although the label says pinned mode.
			android.util.Log.d("DEBUG","[pinnedDebugMode] = "+Utils.getBoolean(this.mContext, Constants.DEBUG_MODE_ID, Constants.DEBUG_MODE_DEFAULT));

			// Authentication parameters
			final AuthenticationParameters authParams = new AuthenticationParameters();

			// Client certificate to present
			authParams.setClientCertificate(Utils.getClientCertFile(this.mContext, this.nameCertFile));
			// Client certificate password
			authParams.setClientCertificatePassword("");

			// CA certificate to present
			authParams.setCaCertificate(Utils.readCaCert(this.mContext, this.pemCertFile)); // PEM encoded base64

			// Server public key expected
			authParams.setServerPublicKey(Utils.getString(this.mContext, Constants.PUB_KEY_ID, Constants.PUB_KEY_DEFAULT));

			// Client certificate and CA are bound here; only HTTPS connections pick up this
			// factory below.
			HttpSSLSocketFactory sf = new HttpSSLSocketFactory(trustStore, authParams);

			URL requestedUrl;
			HttpURLConnection connection = null;
			
			try {
				
				// Se codifican los parametros y se anaden a la URL como cadena de consulta
				if ( paramsHttp != null ) {
					// Encoding errors show up as the response text, like any error below.
					url += (url.contains("?") ? "&" : "?") + Utils.getQueryParams(paramsHttp, this.mEncoding);
				} 
				requestedUrl = new URL(url);
				// Any exception from here on is turned into the response text by the inner catch,
				// not the outer one.
				connection = (HttpURLConnection)requestedUrl.openConnection();
				
				// Plain http URLs skip this and go out without the client certificate.
				if (connection instanceof HttpsURLConnection) {
					((HttpsURLConnection) connection).setSSLSocketFactory(sf.getSSLContext().getSocketFactory());
				}

				// OTHER would send the literal method name OTHER, which setRequestMethod rejects
				// with an exception.
				connection.setRequestMethod(requestType.toString());
				connection.setConnectTimeout(timeoutConnection);
				connection.setReadTimeout(timeoutSocket);
				// Output is enabled only when there is a body, so a GET stays a GET.
				connection.setDoOutput(json != null);
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setRequestProperty("Accept", "application/json");
				
				// Se adicionan las cabeceras Http
				if (headersHttp != null) {
					for (NameValuePair valueHeader : headersHttp) {
						// addRequestProperty appends, so a caller header named Content-Type or
						// Accept adds to the defaults set above instead of replacing them.
						connection.addRequestProperty(valueHeader.getName(), valueHeader.getValue());
					}
				}
 
				if (json != null) {
					// Body bytes use mEncoding, which defaults to UTF-8, independent of any
					// charset in Content-Type.
					byte[] outputBytes = json.getBytes(this.mEncoding);
					OutputStream os = connection.getOutputStream();
					os.write( outputBytes );
					os.close();                                 
				}

				// Se lee la respuesta
				response = Utils.readFully(connection.getInputStream());
				
			} catch (Exception ex) {
				
				// Returns the exception class name and message, unlike the outer catch, which
				// returns only the message and may yield null.
				response = ex.toString();
			
			} finally {
				
				// Se cierra la conexion
				if (connection != null) {
					// Runs on both paths, after the body has been fully read into a string.
					connection.disconnect();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			// getMessage may be null, so this method can return null.
			response = e.getMessage();
		}

		return response;
	}

	/* ****************************************************
	 *    		GETTERS Y SETTERS
	 ****************************************************** */
	/**
	 * Funcion que devuelve la codificacion usada en la llamada.
	 * @return String mEncoding
	 */
	public String getmEncoding() {
		return mEncoding;
	}

	/**
	 * Funcion que establece la codificacion de la llamada.
	 * @param mEncoding String con la codificacion
	 */
	public void setmEncoding(String mEncoding) {
		this.mEncoding = mEncoding;
	}

	/**
	 * Funcion que devuelve la version de HTTP guardada.
	 * @return HttpVersion mHttpVersion
	 */
	public HttpVersion getmHttpVersion() {
		return mHttpVersion;
	}

	/**
	 * Funcion que establece la version de HTTP.
	 * @param mHttpVersion HttpVersion mHttpVersion
	 */
	public void setmHttpVersion(HttpVersion mHttpVersion) {
		this.mHttpVersion = mHttpVersion;
	}	
}
