package com.dortefen.wos.util;

/**
 * Fetches the server's slice size in the background.
 */
public class SliceSizeRunnable implements Runnable {

	@Override
	public void run() {
		UploadUtils.fetchSliceSize();
	}
}
