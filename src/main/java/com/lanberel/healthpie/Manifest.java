/*
 * Holds the app's custom permission name as a string constant, using the same layout as Android's
 * generated Manifest.permission class.
 */
package com.lanberel.healthpie;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="com.lanberel.healthpie.permission.C2D_MESSAGE";
    }
}
