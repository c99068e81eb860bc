package com.dortefen.wos.model;

import com.dortefen.wos.WFilePathInfo;
import com.dortefen.wos.WUploadManager;
import com.dortefen.wos.api.UploadConfig;
import com.dortefen.wos.util.IoUtils;

/**
 * One file to upload: its path info, the sha record of its parts and, once uploaded, its URL.
 */
public class WUploadTask {

	private WFilePathInfo mFilePathInfo;

	private UploadRecord mUploadRecord = new UploadRecord();

	private WUploadManager.WosUrl mUrl;

	public WUploadTask(WFilePathInfo filePathInfo) {
		this.mFilePathInfo = filePathInfo;
	}

	/**
	 * The same file under the same file id gives the same key.
	 */
	public static String buildFileKey(WFilePathInfo filePathInfo) {
		return filePathInfo.getFilePath() + "#" + filePathInfo.getFileId();
	}

	public String getFileKey() {
		return buildFileKey(mFilePathInfo);
	}

	public WFilePathInfo getFilePathInfo() {
		return mFilePathInfo;
	}

	public void setFilePathInfo(WFilePathInfo filePathInfo) {
		this.mFilePathInfo = filePathInfo;
	}

	public UploadRecord getUploadRecord() {
		return mUploadRecord;
	}

	/**
	 * The length on disk now, -1 if the file is missing.
	 */
	public long getFileLength() {
		return IoUtils.fileLength(mFilePathInfo.getFilePath());
	}

	public long getMaxChunkSize() {
		return UploadConfig.maxChunkSize;
	}

	/**
	 * A file of one part at most is sent whole.
	 */
	public boolean isSmallFile() {
		return getFileLength() <= getMaxChunkSize();
	}

	public WUploadManager.WosUrl getUrl() {
		return mUrl;
	}

	public void setUrl(WUploadManager.WosUrl url) {
		this.mUrl = url;
	}
}
