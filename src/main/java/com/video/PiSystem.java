/*
 * Process-wide static state: two views, first-run and back-from-settings flags, the device IP, a
 * version string and a port-reset flag.
 */
package com.video;

import android.view.View;

import java.util.Vector;

public class PiSystem {
    public static Vector<View> tvViews = new Vector<View>(2);
    public static boolean isFirstTime = true;
    public static String IP = "";
    public static String VERSION = "3.10.240126";
    public static boolean resetPort = true;
    public static boolean isBackFromSetting = false;
}
