/*
 * Carries one update check's outcome, the manifest base URL, download and work directories and
 * files to fetch, from UpdateManager to DownloadProcessor.
 */
package com.dortefen.xxzl.common.kolkie.update;

import java.util.ArrayList;

public class CheckResult {
	private ArrayList<FileItem> items;
	private String manifest;
	private String downloadDir;
	private String workDir;

	public CheckResult(String manifest, String downloadDir, String workDir, ArrayList<FileItem> items) {
		this.manifest = manifest;
		this.downloadDir = downloadDir;
		this.workDir = workDir;
		this.items = items;
	}

	/**
	 * Null and empty item lists both count as nothing to download.
	 */
	public boolean hasItems() {
		return (items != null) && (!items.isEmpty());
	}

	public ArrayList<FileItem> getItems() {
		return items;
	}

	public String getDownloadDir() {
		return downloadDir;
	}

	public String getWorkDir() {
		return workDir;
	}

	public String getManifest() {
		return manifest;
	}
}
