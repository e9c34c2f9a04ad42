package com.daltetra.httppinnedclient;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;

/**
 * Utilidades para obtener informacion de los certificados y transformar datos.
 * 
 *
 */
public class Utils {
	
	/**
	 * Utilidad que devuelve un valor númerico del fichero xml
	 * @param context Contexto de la aplicación para obtener el valor del resource
	 * @param id Identificador del resource
	 * @param defValue Valor por defecto
	 * @return Int value
	 */
	public static int getInteger(final Context context, final String id, final int defValue) {
		
		// Returned unchanged when no integer resource with this name exists in the package.
		int output = defValue;
		int idInt = 0;

		// getIdentifier returns 0 for a missing name, which is why 0 means "use the default".
		idInt = context.getResources().getIdentifier(id, "integer", context.getPackageName());
		if (idInt != 0) {
			output = context.getResources().getInteger(idInt);
		}
		
		return output;
	}
	
	/**
	 * Utilidad que devuelve un String del fichero xml
	 * @param context Contexto de la aplicación para obtener el valor del resource
	 * @param id Identificador del resource
	 * @param defValue Valor por defecto
	 * @return String
	 */
	public static String getString(final Context context, final String id, final String defValue) {
		
		String output = defValue;
		int idInt = 0;

		idInt = context.getResources().getIdentifier(id, "string", context.getPackageName());
		if (idInt != 0) {
			output = context.getString(idInt);
		}
		
		return output;
	}
	
	/**
	 * Utilidad que devuelve un booleano del fichero xml
	 * @param context Contexto de la aplicación para obtener el valor del resource
	 * @param resourceName Identificador del resource
	 * @param defValue Valor por defecto
	 * @return Boolean
	 */
	public static boolean getBoolean(final Context context, final String resourceName, final boolean defValue) {
		
		boolean output = defValue;
		int idInt = 0;

		idInt = context.getResources().getIdentifier(resourceName, "bool", context.getPackageName());
		if (idInt != 0) {
			output = context.getResources().getBoolean(idInt);
		}
		
		return output;
	}

	/**
	 * Funcion que permite realizar una lectura de un inputStream y devuelve el valor del mismo en un String
	 * @param inputStream Stream de entrada usado en el mensaje HTTPS
	 * @return String con el contenido del stream
	 * @throws IOException
	 */
	public static String readFully(final InputStream inputStream) throws IOException {
		StringWriter writer = new StringWriter();
		// Decodes bytes with the platform default charset, not the request encoding; the stream is
		// not closed here.
		IOUtils.copy(inputStream, writer);
		return writer.toString();
	}
	
	/**
	 * Funcion que codifica los parametros como cadena de consulta (nombre=valor unidos por &amp;).
	 * @param params Lista de parametros
	 * @param encoding Codificacion a usar
	 * @return String con los parametros codificados
	 * @throws UnsupportedEncodingException
	 */
	public static String getQueryParams(final List<NameValuePair> params, final String encoding) throws UnsupportedEncodingException
	{
		// An empty list yields an empty string with no "&".
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for (NameValuePair pair : params)
		{
			// Puts "&" between pairs only, so two pairs give "a=1&b=2".
			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(pair.getName(), encoding));
			result.append("=");
			// A null name or value makes URLEncoder throw NullPointerException.
			result.append(URLEncoder.encode(pair.getValue(), encoding));
		}
		return result.toString();
	}
	
	/**
	 * Función que abre el fichero de certificado de cliente desde los assets.
	 * @param nameFile Nombre del fichero de certificado
	 * @return {@link InputStream InputStream}
	 */
	public static InputStream getClientCertFile(final Context context, final String nameFile){
		AssetManager assetManager = context.getAssets();

		// If the asset is missing the error is only printed, and clientCertInput stays null.
		InputStream clientCertInput = null;
		try {
			clientCertInput = assetManager.open(nameFile);
		} 
		catch (IOException e) {
			e.printStackTrace();
		}

		// Wraps whatever was opened, including null; the failure then surfaces when the stream is
		// first read, not here.
		clientCertInput = new BufferedInputStream(clientCertInput);

		return clientCertInput;
	}
	
	/**
	 * Función que retorna el contenido del fichero pasado como parametro.
	 * @param nameFile Nombre del fichero de certificado
	 * @return String con el contenido
	 * @throws Exception
	 */
	public static String readCaCert(final Context context, final String nameFile) throws Exception {
		AssetManager assetManager = context.getAssets();

		// Unlike getClientCertFile, a missing file throws here; the stream is closed after
		// reading, whether the read succeeds or fails.
		try (InputStream inputStream = assetManager.open(nameFile)) {

			return readFully(inputStream);
		}
	}
}
