package com.dw.btime.dto.file;

/**
 * Face detection the server attaches to a photo (FileData.ExtInfo).
 */
public class DetectInfo {
    private Faces faces;

    public Faces getFaces() {
        return faces;
    }

    @Override
    public String toString() {
        return "DetectInfo{faces=" + faces + "}";
    }
}
