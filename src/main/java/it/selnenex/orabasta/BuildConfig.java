package it.selnenex.orabasta;

public final class BuildConfig {

public final static boolean DEBUG = false;

}
