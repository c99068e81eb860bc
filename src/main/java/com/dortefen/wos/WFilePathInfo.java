/*
 * Holds the file path, access token and file id for one upload, plus the file lifetime in hours
 * and an insert-only switch. checkValid decides whether WUploadManager accepts the object. Bucket,
 * app id and host are not stored here but read from the static UploadConfig that
 * WUploadManager.init fills. Equality and hashing use only the path and the file id, so a copy
 * with a new token counts as the same file.
 */
package com.dortefen.wos;

import android.text.TextUtils;

import com.dortefen.wos.api.UploadConfig;

/**
 * 用于封装上送所需的文件信息
 */
public class WFilePathInfo {
	private String filePath;
	private String wosToken;
	private String fileId;
	/**
	 * Lifetime in hours as given; getWosFileExpireOfHour clamps it before use.
	 */
	private long wosFileExpire;
	private boolean insertOnly = false;
	/**
	 * Not set by the constructor, so it stays 0 until setWosTokenExpire is called.
	 */
	private long wosTokenExpire;

	/**
	 * @param filePath      文件路径
	 * @param wosToken      WOS服务器返回的token，用于鉴权
	 * @param fileId        文件id
	 * @param wosFileExpire 文件有效期（小时）
	 */
	public WFilePathInfo(String filePath, String wosToken, String fileId, long wosFileExpire) {
		this.filePath = filePath;//必须的
		this.wosToken = wosToken;//必须的
		this.fileId = fileId;    //必须的
		this.wosFileExpire = wosFileExpire;
	}

	/**
	 * @return 空值检测
	 */
	public boolean checkValid() {
		// Null or empty values in any of the three fields make the object invalid. The expiry
		// fields are not checked.
		return !TextUtils.isEmpty(this.filePath) &&
				!TextUtils.isEmpty(this.wosToken) &&
				!TextUtils.isEmpty(this.fileId);
	}

	public String getFileId() {
		return fileId;
	}

	public String getFilePath() {
		return this.filePath;
	}

	public String getWosToken() {
		return this.wosToken;
	}

	/**
	 * Reads shared static config, not instance state. UploadConfig.appId is filled from
	 * WOS_BUCKET_ID in init, and getAppId below returns UploadConfig.channel, which is filled from
	 * WOS_APP_ID.
	 */
	public String getBucket() {
		return UploadConfig.appId;
	}


	public String getAppId() {
		return UploadConfig.channel;
	}

	public String getApiHost() {
		return UploadConfig.getBaseUrl();
	}

	public long getWosTokenExpire() {
		return wosTokenExpire;
	}

	public void setWosTokenExpire(long wosTokenExpire) {
		this.wosTokenExpire = wosTokenExpire;
	}


	/**
	 * 是否只插入，不替换同名文件
	 */
	public boolean isInsertOnly() {
		return insertOnly;
	}

	/**
	 * 是否只插入，不替换同名文件
	 * 默认false
	 *
	 * @param pInsertOnly 是否只插入
	 */
	public void setInsertOnly(boolean pInsertOnly) {
		insertOnly = pInsertOnly;
	}

	/**
	 * WOS上送文件有效期（小时），小于0时返回0
	 */
	public int getWosFileExpireOfHour() {
		// Zero or negative values become 0, for example -3 gives 0 and 48 gives 48. The int cast
		// keeps only the low 32 bits of values above the int range.
		return (int) (wosFileExpire > 0 ? wosFileExpire : 0);
	}

	public void setWosFileExpire(long wosFileExpire) {
		this.wosFileExpire = wosFileExpire;
	}

	@Override
	public boolean equals(Object o) {
		// The token, both expiry values and insertOnly are ignored, so two infos for the same path
		// and id are equal.
		if (this == o) return true;

		if (!(o instanceof WFilePathInfo)) return false;

		WFilePathInfo that = (WFilePathInfo) o;

		if (getFilePath() != null ? !getFilePath().equals(that.getFilePath()) : that.getFilePath() != null)
			return false;
		return getFileId() != null ? getFileId().equals(that.getFileId()) : that.getFileId() == null;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal objects hash alike.
		int result = getFilePath() != null ? getFilePath().hashCode() : 0;
		result = 31 * result + (getFileId() != null ? getFileId().hashCode() : 0);
		return result;
	}
}
