/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.velnofen.partymusichost;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.velnofen.partymusichost.permission.C2D_MESSAGE";
    }
}
