/*
 * Wraps the list of face boxes for one photo; the list is null until it is set.
 */
package com.dw.btime.dto.file;

import java.util.List;

/**
 * The faces found in a photo.
 */
public class Faces {
    private List<FaceInfo> faceInfos;

    public List<FaceInfo> getFaceInfos() {
        return faceInfos;
    }

    @Override
    public String toString() {
        return "Faces{faceInfos=" + faceInfos + "}";
    }
}
