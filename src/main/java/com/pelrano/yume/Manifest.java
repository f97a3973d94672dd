/*
 * Holds the app's C2D_MESSAGE permission name as a constant string.
 */
package com.pelrano.yume;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.pelrano.yume.permission.C2D_MESSAGE";
    }
}
