/*
 * Exposes a single permission name string as a constant nested under a permission class.
 */
package com.pelratec.ttsl;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.pelratec.ttsl.permission.C2D_MESSAGE";
    }
}
