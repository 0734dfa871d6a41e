/*
 * Holds the two custom permission names under this package as string constants.
 */
package net.quanebex.lnwmobile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "net.quanebex.lnwmobile.permission.C2D_MESSAGE";
        public static final String MPUSH_PERMISSION = "net.quanebex.lnwmobile.permission.MPUSH_PERMISSION";
    }
}
