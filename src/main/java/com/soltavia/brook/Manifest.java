/*
 * Holds the app's permission name as a string constant.
 */
package com.soltavia.brook;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.soltavia.brook.permission.C2D_MESSAGE";
    }
}
