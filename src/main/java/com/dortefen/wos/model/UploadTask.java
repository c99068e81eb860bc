package com.dortefen.wos.model;

import com.dortefen.wos.WFilePathInfo;

/**
 * The name WUploadManager uses for a WUploadTask.
 */
public class UploadTask extends WUploadTask {

	public UploadTask(WFilePathInfo filePathInfo) {
		super(filePathInfo);
	}
}
