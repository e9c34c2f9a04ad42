package com.daltetra.httppinnedclient;

import android.content.Context;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Clase que proporciona utilidades para realizar conexiones seguras.
 * 
 *
 */
public class ConnectionSecureClient extends DefaultHttpClient {

	/**
	 * Definición que permite que el parseo del texto enviado o recibido pueda ser decodificado
	 * con las codificaciones utf-16, utf-8 e iso-8859-1.
	 */
	public static final String CONTENT_CHARSET_UTF16 = "utf-16";
	/**
	 * These names are only declared here; neither request method in this class reads them.
	 */
	public static final String CONTENT_CHARSET_UTF8 = "utf-8";
	public static final String CONTENT_CHARSET_ISO88591 = "iso-8859-1";

	/**
	 * Definicion que obtiene la respuesta de una llamada HTTPS POST
	 * @param urlConn URL de la conexion
	 * @param json Cuerpo de la llamada en JSON
	 * @param headers Cabecera de la llamada
	 * @param queryParams Parametros de la misma
	 * @param context Contexto de la aplicacion
	 * @return String con la respuesta recibida
	 */
	public String getHttpPostResponse(String urlConn, String json,
			List<NameValuePair> headers, List<NameValuePair> queryParams, Context context) {
		// A fresh HttpSecureClient per call means its encoding and HTTP version are always the
		// defaults, whatever setters were used elsewhere.
		HttpSecureClient httpSecureClient = new HttpSecureClient();
		// Errors come back in this string rather than as exceptions, so callers cannot tell a
		// failure from a body by type alone.
		return httpSecureClient.getHttpSecureClient(context, urlConn, headers, queryParams,
				json, HttpSecureRequestType.POST);
	}

	/**
	 * Definición que obtiene la respuesta de una llamada HTTPS GET
	 * @param urlConn Url de la llamada
	 * @param headers Cabecera de la misma
	 * @param queryParams Parametros de la misma
	 * @param context Contexto de la aplicacion
	 * @return String con la respuesta recibida
	 */
	public String getHttpGetResponse(String urlConn, List<NameValuePair> headers,
			List<NameValuePair> queryParams, Context context) {

		// GET passes a null body, so output stays disabled and nothing is written.
		HttpSecureClient httpSecureClient = new HttpSecureClient();
		return httpSecureClient.getHttpSecureClient(context, urlConn, headers, queryParams,
				null, HttpSecureRequestType.GET);
	}
}
