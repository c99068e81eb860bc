package com.dortefen.wos.util;

/**
 * The name UploadUtils uses for a SliceSizeRunnable handed to AsyncTask.
 */
public class SliceSizeTask extends SliceSizeRunnable {
}
