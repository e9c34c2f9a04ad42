package com.daltetra.httppinnedclient;

/**
 * Definición de la clase que contiene la bandera para activar debug.
 * 
 *
 */
public final class BuildConfig {
	
    public static final boolean DEBUG = true;
}
