/*
 * Configuration response carrying a FarmData list and a FileType list; both have getters only and
 * stay null when the response omits them.
 */
package com.bravero.webser.file.api;

import com.bravero.webser.commons.api.CommonRes;

import java.util.ArrayList;

public class FileConfigRes extends CommonRes {
    private ArrayList<FarmData> farmDataList;
    private ArrayList<FileType> fileTypeList;

    public ArrayList<FarmData> getFarmDataList() {
        return farmDataList;
    }

    public ArrayList<FileType> getFileTypeList() {
        return fileTypeList;
    }
}
