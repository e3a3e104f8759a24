package com.dw.btime.engine;

/**
 * A device file that was uploaded: its path, and its content uri when it was picked from one.
 */
public class MediaCloudFile {
    public String filePath;
    public String fileUri;
}
