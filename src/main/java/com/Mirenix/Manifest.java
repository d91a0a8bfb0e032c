/*
 * Holds the package's custom permission name as a string constant.
 */
package com.Mirenix;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.Mirenix.permission.C2D_MESSAGE";
    }
}
