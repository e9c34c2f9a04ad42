/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package it.selnenex.orabasta;

public final class Manifest {

    public static final class permission {

	public static final String C2D_MESSAGE = "it.selnenex.orabasta.permission.C2D_MESSAGE";

    }

}
