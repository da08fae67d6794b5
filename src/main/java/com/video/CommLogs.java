/*
 * Static log lines shared across the app; readers lock on the list itself.
 */
package com.video;

import java.util.ArrayList;
import java.util.List;

public class CommLogs {
    public static List<String> logs = new ArrayList<String>(10);
    public static int MAX_SIZE = 200;
}
