/*
 * fastjson target for the check reply; checkAndDownload fills allFiles from files.
 */
package com.media;

import java.util.ArrayList;

public class MediaResult {
    public int status = 0;
    public int success = 0;
    public String lastupdatetime = "";
    public String files;
    public ArrayList<String> allFiles = new ArrayList<String>();
}
