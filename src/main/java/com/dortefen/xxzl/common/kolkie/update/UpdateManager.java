/*
 * Runs update checks and downloads as plugin commands. check, in a background task, decrypts the
 * local index from the work directory and the remote index named by its manifest URL. When the
 * remote version is newer, it lists each file that is new or whose MD5 differs. The result is
 * stored, and any later command other than checkUpdate passes it to DownloadProcessor, relaying
 * events as JSON to the callback. A busy flag per work directory keeps a second check from
 * starting while one runs.
 */
package com.dortefen.xxzl.common.kolkie.update;

import com.dortefen.xxzl.common.async.BackgroundTask;
import com.dortefen.xxzl.common.async.FileSink;
import com.dortefen.xxzl.common.kolkie.CallBackFunction;
import com.dortefen.xxzl.common.kolkie.Engine;
import com.dortefen.xxzl.common.kolkie.PageInterface;
import com.dortefen.xxzl.common.kolkie.plugin.BasePlugin;
import com.dortefen.xxzl.common.net.request.MultipartRequest;
import com.dortefen.xxzl.common.net.task.HttpTask;
import com.dortefen.xxzl.common.utils.JsonObjectHelper;
import com.dortefen.xxzl.common.utils.LogWritter;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public class UpdateManager extends BasePlugin {
	private Engine mEngine;
	private Hashtable<String, Boolean> mHashtable = new Hashtable<String, Boolean>();
	private DownloadProcessor mDownloadProcessor = DownloadProcessor.getInstance();
	private CheckResult mCheckResult;
	private VersionComparator mVersionCompare = new VersionComparator() {
		// True only when npkg is newer, comparing dot-separated segments in order: 1.2 to 1.10 is
		// newer since 2 < 10, and 1.2 to 1.2.1 is newer because the old one runs out first; 1.2.1
		// to 1.2 and 1.2 to 1.2 are not.
		public boolean compare(String pkg, String npkg) {
			boolean hasNew = true;
			String[] oldVersion = pkg.split("\\.");
			String[] newVersion = npkg.split("\\.");
			int maxLevel = Math.max(oldVersion.length, newVersion.length);
			int i;
			for (i = 0; i < maxLevel; i++) {
				// 旧版本段数较少，视为有新版本
				if (oldVersion.length <= i) {
					break;
				}

				// 没有新版本
				if (newVersion.length <= i) {
					hasNew = false;
					break;
				}
				// 版本相同
				if (compareSegment(oldVersion[i], newVersion[i]) == 0) {
					continue;
				}
				// 版本不相同
				if (compareSegment(oldVersion[i], newVersion[i]) >= 0) {
					hasNew = false;
				}
				break;
			}
			// 所有段都相同
			if (i == maxLevel) {
				hasNew = false;
			}
			return hasNew;
		}
	};

	private static int compareSegment(String a, String b) {
		try {
			// Both segments must parse as longs to compare as numbers; otherwise they compare as
			// strings, so 9a sorts after 10a.
			return Long.valueOf(Long.parseLong(a)).compareTo(Long.valueOf(Long.parseLong(b)));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	public UpdateManager(Engine engine, PageInterface pageInterface) {
		super(engine, pageInterface);
		mEngine = engine;
	}

	private CheckResult checkInternal(String tasks, JSONObject localIndex) {
		// A check already marked busy for this key yields null.
		Boolean hasLabel = mHashtable.get(tasks);
		if (hasLabel != null && hasLabel.booleanValue()) {
			return null;
		}
		mHashtable.put(tasks, true);
		String baseUrl = localIndex.optString("manifest");

		// The remote index is saved as index in the download directory; that directory is later
		// moved into the work directory, where the next check reads it as the local index.
		JSONObject remoteIndex = getRemoteManifest(baseUrl + "/index?t=" + System.currentTimeMillis(), mEngine.getDownloadDir());
		if (remoteIndex == null) {
			return null;
		}

		ArrayList<FileItem> results = new ArrayList<FileItem>();
		LogWritter.d("Update", "manifest  start match");
		// Files present only in the local index are never listed, and when there is no newer
		// version the result has no items.
		if (mVersionCompare.compare(localIndex.optString("version"), remoteIndex.optString("version"))) {
			JSONObject localRes = localIndex.optJSONObject("res"), remoteRes = remoteIndex.optJSONObject("res");
			Iterator<String> itrt = remoteRes.keys();
			while (itrt.hasNext()) {
				String fileName = itrt.next();
				LogWritter.d("Update", fileName + "  start match");
				JSONObject localFileInfo = localRes.optJSONObject(fileName);
				JSONObject newFileInfo = remoteRes.optJSONObject(fileName);
				if (localFileInfo == null) {
					// 增加新的文件
					FileItem item = new FileItem();
					item.setName(fileName);
					item.setMd5(newFileInfo.optString("md5"));
					item.setSize(newFileInfo.optLong("size"));
					results.add(item);
					LogWritter.d("Update", fileName + "  not found");

				} else {
					// Hashes compare ignoring case; listed entries take the remote MD5 and size.
					if (!localFileInfo.optString("md5").equalsIgnoreCase(newFileInfo.optString("md5"))) {
						LogWritter.d("Update", fileName + "  not equal");
						FileItem item = new FileItem();
						item.setName(fileName);
						item.setMd5(newFileInfo.optString("md5"));
						item.setSize(newFileInfo.optLong("size"));
						results.add(item);
					}
				}
			}
		}
		LogWritter.d("Update", "check result " + results.size());
		return new CheckResult(baseUrl, mEngine.getDownloadDir(), mEngine.getWorkDir(), results);
	}

	private JSONObject getRemoteManifest(String manifestPath, String dir) {
		HttpTask task = new HttpTask(new MultipartRequest(manifestPath, "GET", null, null), new FileSink(dir + File.separator + "index"));
		task.execute();
		if (task.getError() == null) {
			LogWritter.d("Update", "manifest finish");
			return JsonObjectHelper.getEncreptJsonObject(mEngine.getActivity(), dir + File.separator + "index");
		} else {
			return null;
		}
	}

	public void check(final CallBackFunction callback) {
		Boolean hasLabel = mHashtable.get(mEngine.getWorkDir());
		// While a check for this work directory is busy, the call returns without invoking the
		// callback.
		if (hasLabel == null || !hasLabel.booleanValue()) {
			new BackgroundTask() {

				@Override
				protected Object doInBackground() {
					return checkUpdate();
				}

				protected Integer checkUpdate() {

					try {

						// A missing or unreadable local index yields null, whose use below throws;
						// the catch reports that as hasNew 0.
						JSONObject localIndex = JsonObjectHelper.getEncreptJsonObject(mEngine.getActivity(), mEngine.getWorkDir() + File.separator + "index");
						CheckResult result = checkInternal(mEngine.getWorkDir(), localIndex);
						if (result != null && result.hasItems()) {
							Iterator<FileItem> iterator = result.getItems().iterator();
							long size = 0;
							while (iterator.hasNext()) {
								// Items of 100 and 250 bytes give {"hasNew":1,"size":350}.
								size += iterator.next().getSize();
							}
							mCheckResult = result;
							callback.onCallBack(String.format("{\"hasNew\":1,\"size\":%d}", size));
						} else {
							callback.onCallBack("{\"hasNew\":0}");
						}
					} catch (Exception e) {
						e.printStackTrace();
						callback.onCallBack("{\"hasNew\":0}");
					}

					// The busy flag is cleared after a result, after no result and after a caught
					// exception.
					mHashtable.remove(mEngine.getWorkDir());
					return null;
				}
			}.execute();

		}
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public String handleCommand(String cmd, JSONObject params, final CallBackFunction callback) {
		// Downloads what the last check that found files stored.
		if (cmd.equalsIgnoreCase("checkUpdate")) {
			this.check(callback);
		} else {
			mDownloadProcessor.download(mCheckResult, new DownloadProcessor.ProgressListener() {
				@Override
				public void onProgress(long all, long prog) {
					callback.onCallBack(String.format("{\"in\":true,\"size\":%d,\"download\":%d}", all, prog));
				}

				@Override
				public void onUnzip(boolean result) {
					callback.onCallBack(String.format("{\"unzip\":%s}", result));

				}

				@Override
				public void onFinish(boolean result) {
					callback.onCallBack(String.format("{\"finish\":%s}", result));

				}
			});

		}
		return null;
	}

	/**
	 * A replacement must return true when its second argument is the newer version.
	 */
	public void setVersionCompare(VersionComparator com) {
		this.mVersionCompare = com;
	}

	public interface VersionComparator {
		public boolean compare(String oldVersionCode, String newVersionCode);
	}
}
