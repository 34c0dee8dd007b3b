/*
 * Holds the package-scoped C2D_MESSAGE permission name as a string constant.
 */
package com.bralavik.app1661087;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.bralavik.app1661087.permission.C2D_MESSAGE";
    }
}
