/*
 * Plain data holder for one local file with upload fields: its paths, media size and length,
 * server-side values and an upload status. Apart from the accessors, only getExistFilePath does
 * any work, by checking the disk, and setPid/getPid read and write the same actid field.
 */
package com.dw.btime.engine;

import java.io.File;

public class LocalFileData {
	/**
	 * Integer codes meant for the status field; nothing in this class checks that status holds one
	 * of them, so any Integer or null can be stored.
	 */
	public static class FileUploadStatus {
		public static final int BTFS_WAITTING   = 0;
		public static final int BTFS_CREATED    = 1;
		public static final int BTFS_UPLOADING  = 2;
		public static final int BTFS_UPLOADED   = 3;
        public static final int BTFS_FAILED     = 4;
		public static final int BTFS_CALLING_UPLOADED = 5;
		public static final int BTFS_RESIZED    = 6;
		public static final int BTFS_RESIZING    = 7;
	}

	/**
	 * Every field is a boxed type, so each reads null until set; unboxing an unset getter result
	 * such as getWidth() into an int throws NullPointerException.
	 */
	private String     filePath;
	private Integer    fileType;
	private Long       fid;
	private String     secret;
	private String     uploadUrl;
	private Integer    status;
	private Integer    uploadRetries;
	private Long       actid;
	private Integer    itemIndex;
	private Integer    width;
	private Integer    height;
	private Integer    duration;
	private String     farm;
	private String     srcFilePath;
	private String     oriFilename;
	private String     thumbnail;
	private String     fileUri;
	private String     cloudUrl;
	private Integer    videoMode;
	private Long       videoThumbPos;
	private Long       videoStartPos;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public Integer getFileType() {
		return fileType;
	}

	public void setFileType(Integer fileType) {
		this.fileType = fileType;
	}

	public Long getFid() {
		return fid;
	}
	public void setFid(Long fid) {
		this.fid = fid;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getUploadUrl() {
		return uploadUrl;
	}

	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}

	public Integer getUploadRetries() {
		return uploadRetries;
	}

	public void setUploadRetries(Integer uploadRetries) {
		this.uploadRetries = uploadRetries;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Long getActid() {
		return actid;
	}

	public void setActid(Long actid) {
		this.actid = actid;
	}

	public Integer getItemIndex() {
		return itemIndex;
	}

	public void setItemIndex(Integer itemIndex) {
		this.itemIndex = itemIndex;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	public String getFarm() {
		return farm;
	}

	public void setFarm(String farm) {
		this.farm = farm;
	}

	public String getSrcFilePath() {
		return srcFilePath;
	}

	public void setSrcFilePath(String srcFilePath) {
		this.srcFilePath = srcFilePath;
	}

	public String getOriFilename() {
		return oriFilename;
	}

	public void setOriFilename(String oriFilename) {
		this.oriFilename = oriFilename;
	}

	/**
	 * The app's own copy when it is on disk, else the source file.
	 */
	public String getExistFilePath() {
		// The null check comes first because new File(null) throws NullPointerException. The file
		// must exist at call time: if filePath was set but the file has since been deleted,
		// srcFilePath is returned instead, and that may itself be null.
		if (filePath != null && new File(filePath).exists()) {
			return filePath;
		}
		return srcFilePath;
	}

	/**
	 * thumbnail, fileUri, cloudUrl, videoMode, videoThumbPos and videoStartPos have getters but no
	 * setters in this class, so nothing here ever makes them non-null.
	 */
	public String getThumbnail() {
		return thumbnail;
	}

	public String getFileUri() {
		return fileUri;
	}

	public String getCloudUrl() {
		return cloudUrl;
	}

	public Integer getVideoMode() {
		return videoMode;
	}

	public Long getVideoThumbPos() {
		return videoThumbPos;
	}

	public Long getVideoStartPos() {
		return videoStartPos;
	}

	/**
	 * pid is another name for actid: setPid(5L) followed by getActid() returns 5, and a later
	 * setActid replaces the pid.
	 */
	public void setPid(Long pid) {
		this.setActid(pid);
	}

	public Long getPid() {
		return this.getActid();
	}

}
