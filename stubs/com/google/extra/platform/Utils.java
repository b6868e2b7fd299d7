/*
 * Stand-in for the outside platform library's com.google.extra.platform.Utils, which no registry
 * serves: only isPad(), the one member this library calls.
 */
package com.google.extra.platform;

import android.content.res.Configuration;
import android.content.res.Resources;

public class Utils {
    /** True on a device whose screen size is large or more. */
    public static boolean isPad() {
        int size = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
