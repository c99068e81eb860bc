/*
 * Downloads the files listed in a CheckResult, one background task per file, and reports to a
 * listener. Each task posts to a Handler on its own HandlerThread: what 1 adds arg1 bytes to the
 * total, and what 2 marks a named file done, with arg1 1 for success and 0 for failure. The first
 * failure ends the job with onUnzip(false). When the last file succeeds, the download directory is
 * moved into the work directory and onFinish reports the move.
 */
package com.dortefen.xxzl.common.kolkie.update;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.dortefen.xxzl.common.async.BackgroundTask;
import com.dortefen.xxzl.common.async.FileSink;
import com.dortefen.xxzl.common.net.request.MultipartRequest;
import com.dortefen.xxzl.common.net.task.HttpTask;
import com.dortefen.xxzl.common.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadProcessor {
	private static DownloadProcessor instance = new DownloadProcessor();

	private DownloadProcessor() {

	}

	public static DownloadProcessor getInstance() {
		return instance;
	}

	public void download(CheckResult checkResult, ProgressListener progressListener) {
		new DownloadJob(checkResult, progressListener).start();
	}

	private static class DownloadJob {
		private CheckResult checkResult;
		/**
		 * Files still in flight, keyed by item name; the job completes when this table empties.
		 */
		private Hashtable<String, DownloadTask> tasks = new Hashtable<String, DownloadTask>();
		private AtomicLong downloadedBytes = new AtomicLong(0);
		private android.os.HandlerThread thread;
		private android.os.Handler handler;
		private ProgressListener listener;

		private DownloadJob(CheckResult checkResult, ProgressListener progressListener) {
			this.checkResult = checkResult;
			this.listener = progressListener;

			thread = new HandlerThread("download progress");
			thread.start();
			handler = new android.os.Handler(thread.getLooper()) {
				// Runs once every file has succeeded; afterwards the thread's looper is stopped,
				// so later messages are not handled.
				private void unzipAndFinish() {
					if (null != listener) {
						listener.onUnzip(true);
					}
					if (null != listener) {
						listener.onFinish(FileUtils.mv(DownloadJob.this.checkResult.getDownloadDir(), DownloadJob.this.checkResult.getWorkDir()));
					}
					thread.quit();
				}

				@Override
				public void handleMessage(Message message) {
					super.handleMessage(message);
					switch (message.what) {
					// Messages are handled one at a time on this thread; the total argument passed
					// to onProgress is always 0 here.
					case 1:
						// 更新下载进度
						downloadedBytes.addAndGet(message.arg1);
						if (null != listener) {
							listener.onProgress(0, downloadedBytes.get());
						}
						break;
					case 2:
						// 完成一个资源的下载
						tasks.remove(message.obj);
						// arg1 0 stops the whole job at once, even if other files are still
						// running.
						if (message.arg1 == 0) {
							finish();
						} else {
							if (tasks.size() == 0) {
								unzipAndFinish();
							}
						}
						break;
					}
				}

				private void finish() {
					if (null != listener) {
						listener.onUnzip(false);
					}
					thread.quit();
				}
			};
		}

		public Integer start() {
			final String srcDir = checkResult.getDownloadDir();
			ArrayList<FileItem> items = checkResult.getItems();
			ArrayList<DownloadTask> pending = new ArrayList<DownloadTask>();
			// Every task is registered before any starts, so one that finishes early cannot find
			// the table empty and complete the job while other files are still unqueued.
			for (FileItem item : items) {
				DownloadTask task = new DownloadTask(item, srcDir, checkResult.getManifest(), handler);
				tasks.put(item.getName(), task);
				pending.add(task);
			}
			for (DownloadTask task : pending) {
				task.execute();
			}
			return null;
		}
	}

	public interface ProgressListener {
		public void onProgress(long all, long prog);

		public void onUnzip(boolean result);

		public void onFinish(boolean result);
	}

	private static class DownloadTask extends BackgroundTask {
		private FileItem item;
		private String downloadDir;
		private String baseUrl;
		private android.os.Handler handler;

		private DownloadTask(FileItem item, String downloadDir, String baseUrl, android.os.Handler handler) {
			this.item = item;
			this.downloadDir = downloadDir;
			this.baseUrl = baseUrl;
			this.handler = handler;
		}

		protected Boolean download() {
			// The timestamp query makes each request URL distinct.
			String path = baseUrl + "/" + item.getName() + "?t=" + System.currentTimeMillis();
			File destFile = new File(downloadDir + File.separator + item.getName());
			// A name that resolves outside the download directory, such as one containing ../, is
			// reported as a failure and so ends the job.
			if (!isInsideDir(new File(downloadDir), destFile)) {
				android.os.Message msg = android.os.Message.obtain(null, 2, 0, 0, item.getName());
				handler.sendMessage(msg);
				return false;
			}
			// A file already on disk with the expected MD5 counts as done with no request; one
			// whose hash differs is deleted before downloading again.
			if (destFile.exists()) {
				String fileMD5 = FileUtils.getMd5(destFile.getAbsolutePath());
				String confMD5 = item.getMd5();
				if (fileMD5.equalsIgnoreCase(confMD5)) {
					android.os.Message msg = android.os.Message.obtain(null, 2, 1, 0, item.getName());
					handler.sendMessage(msg);
					return true;
				} else {
					destFile.delete();
				}
			}

			HttpTask task = new HttpTask(new MultipartRequest(path, "get", null, null), new FileSink(destFile.getAbsolutePath()) {
				@Override
				protected void onProgress(int bytesCount) {
					android.os.Message msg = android.os.Message.obtain(null, 1, bytesCount, 0, item.getName());
					handler.sendMessage(msg);
				}
			});
			task.execute();
			android.os.Message msg = android.os.Message.obtain(null, 2, (task.getError() == null ? 1 : 0), 0, item.getName());
			handler.sendMessage(msg);
			return task.getError() == null;
		}

		private static boolean isInsideDir(File dir, File file) {
			try {
				String base = dir.getCanonicalPath();
				String path = file.getCanonicalPath();
				// The separator is appended before the prefix test so that /data/dl does not
				// accept /data/dl2/x; canonical paths resolve .., and an I/O error counts as
				// outside.
				return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		protected Object doInBackground() {
			return download();
		}
	}

}
