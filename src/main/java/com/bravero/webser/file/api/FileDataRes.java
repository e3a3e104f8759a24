/*
 * Response wrapping a single FileData, which is null when absent; setFileData stores the given
 * object without copying it.
 */
package com.bravero.webser.file.api;

import com.bravero.webser.commons.api.CommonRes;

public class FileDataRes extends CommonRes {
    private FileData fileData;

    public FileData getFileData() {
        return fileData;
    }

    public void setFileData(FileData fileData) {
        this.fileData = fileData;
    }
}
