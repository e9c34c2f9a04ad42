package com.daltetra.httppinnedclient;

/**
 * Definici√≥n de la clase que contiene la bandera para activar debug.
 * 
 *
 */
public final class BuildConfig {
	
    public static final boolean DEBUG = true;
}
