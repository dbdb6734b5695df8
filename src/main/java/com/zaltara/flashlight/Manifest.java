/*
 * Holds the flashlight permission name, nested under a permission class.
 */
package com.zaltara.flashlight;

public final class Manifest {
    public static final class permission {
        public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
    }
}
