/*
 * Declares permission name strings as constants in a nested permission class for use from code.
 */
package com.galnovex.einvoice;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.galnovex.einvoice.permission.JPUSH_MESSAGE";
        public static final String WRITE_APN_SETTINGS = "android.permission.WRITE_APN_SETTINGS";
    }
}
