/*
 * Declares one permission name as a string constant, built from this app's package name.
 */
package com.valtetra.nilanjan.valtetra;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.valtetra.nilanjan.valtetra.permission.C2D_MESSAGE";
    }
}
