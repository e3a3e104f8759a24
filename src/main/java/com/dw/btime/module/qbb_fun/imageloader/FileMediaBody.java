package com.dw.btime.module.qbb_fun.imageloader;

import java.util.List;

/**
 * A picture of a file at one size: where to fetch it, where it is kept on disk, larger sizes
 * already on disk that can stand in for it, and the size (0 for the original).
 */
public class FileMediaBody {
    public String url;
    public String cacheFile;
    public List<String> bigLevelFiles;
    public int size;
}
