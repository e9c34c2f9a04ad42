package com.daltetra.httppinnedclient;

/**
 * Enum que indica los tipos de llamadas seguras en HTTPS.
 * 
 *
 */
public enum HttpSecureRequestType {

	/**
	 * The string form is sent verbatim as the HTTP method, so it must be an exact upper-case
	 * method name.
	 */
	POST("POST"),
	GET("GET"),
	OTHER("OTHER");

	private final String requestType;       

	private HttpSecureRequestType(String s) {
		requestType = s;
	}

	/**
	 * Funcion que permite comprobar un tipo de transaccion HTTP
	 * @param otherName String con el nombre de la transaccion a comparar
	 * @return boolean
	 */
	public boolean equalsType(String otherName){
		// Case-sensitive, unlike getRequestType, so "post" fails here but resolves there.
		return (otherName == null)? false:requestType.equals(otherName);
	}

	/**
	 * Funcion que devuelve un String con el tipo de transaccion.
	 * @return String
	 */
	@Override
	public String toString(){
		return this.requestType;
	}

	/**
	 * Funcion que devuelve del tipo de enum segun la cadena recibida
	 * @param typeName String con el nombre de la transaccion
	 * @return Objeto del tipo del enum, o null si no hay coincidencia
	 */
	public static HttpSecureRequestType getRequestType(String typeName){
		// Stays null when nothing matches, including a null argument, since equalsIgnoreCase(null)
		// is false.
		HttpSecureRequestType requestType = null;

		HttpSecureRequestType[] requestTypes = HttpSecureRequestType.values();
		for ( HttpSecureRequestType requestTypeAux : requestTypes ) {
			// First match wins; names are distinct, so order does not matter.
			if ( requestTypeAux.requestType.equalsIgnoreCase(typeName) ) {
				requestType = requestTypeAux;
				break;
			}
		}

		return requestType;
	}
}
