/*
 * Holds the push client's process-wide settings and identity in one lazily created singleton. Most
 * values are mirrored into the preferences returned by PushLog.getSharedPreferences, so getters
 * can fall back to storage when the in-memory field is empty. Alias and user-id changes are
 * queued: callers add entries, the create*Parameter builders read the head, and exitAliasQueue or
 * exitUserInfoQueue pop it and make it the current value. The isSupport* checks copy channel
 * credentials from the server's access list into static fields, and checkGetuiConfig compares
 * those fields with manifest meta-data. Received message ids are cached from the database after
 * week-old rows are pruned, and a stored security key is decrypted with the app key and split into
 * a 16-character key and a version number.
 */
package com.dortefen.wbpush.parameter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.dortefen.wbpush.Push;
import com.dortefen.wbpush.PushLog;
import com.dortefen.wbpush.crypto.AesCipher;
import com.dortefen.wbpush.crypto.CbcCipher;
import com.dortefen.wbpush.database.DbOperater;
import com.dortefen.wbpush.parameter.bean.AliasParamter;
import com.dortefen.wbpush.parameter.bean.AliveReportParameter;
import com.dortefen.wbpush.parameter.bean.ArriveReportParameter;
import com.dortefen.wbpush.parameter.bean.DeviceIDInfo;
import com.dortefen.wbpush.parameter.bean.DeviceIDParameter;
import com.dortefen.wbpush.parameter.bean.DeviceInfo;
import com.dortefen.wbpush.parameter.bean.DeviceResponseInfo;
import com.dortefen.wbpush.parameter.bean.HistoryMessage;
import com.dortefen.wbpush.parameter.bean.TokenParameter;
import com.dortefen.wbpush.parameter.bean.UnCallBackMessage;
import com.dortefen.wbpush.parameter.bean.UserIDParameter;
import com.dortefen.wbpush.parameter.bean.UserInfo;
import com.dortefen.wbpush.parameter.bean.VersionInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class ParameterManager {

	/**
	 * Sole instance, created on the first getInstance call; all per-process state below lives on
	 * it.
	 */
	private static ParameterManager instance = null;

	// 协议版本号
	public static int protocolVersion = 2;

	/**
	 * Channel type codes, matched ignoring case against AccessInfo.type in the isSupport* methods
	 * and against the vendor string in isSupportedVendor.
	 */
	public static String miType = "mi";
	public static String xgType = "xg";
	public static String getuiType = "gt";
	public static String oppoType = "oppo";

	public static String appIdKey = "appid";

	/**
	 * 2 * 24 * 60 * 60 = 172800 seconds.
	 */
	public static long historyExpireSeconds = 2 * 24 * 60 * 60;

	/**
	 * 2 * 60 * 60 = 7200 seconds.
	 */
	public static long aliveIntervalSeconds = 2 * 60 * 60;

	/**
	 * 30 * 60 = 1800 seconds.
	 */
	public static long retryIntervalSeconds = 30 * 60;

	public static long maxRetryCount = 10;

	// 加密信息版本号
	public static int keyVersion = 0;

	private static String TAG = "ParamerManager";

	/**
	 * Preference keys for the values below; each setter and its matching getter must use the same
	 * key, or stored values are not found again.
	 */
	public static String deviceIdKey = "device_id";

	static private String bindTokenTimeKey = "bind_token_time";

	static private String APP_ID = "appid";

	static private String appKeyKey = "appkey";

	static private String pnKey = "pn";

	static private String aliasKey = "alias";

	static private String saveAliasTimeKey = "save_alias_time";

	static private String sendAliasSuccessKey = "send_alias_success";

	static private String userIdKey = "userid";

	static private String userSourceKey = "user_source";

	static private String sendUserIdSuccessKey = "send_userid_success";

	static private String saveUserIdTimeKey = "save_userid_time";

	/**
	 * Written unencrypted by saveAlias and returned by getSavedAlias when nothing is stored or
	 * decryption fails.
	 */
	static private String emptyAlias = "";

	static private String emptyUserId = "";

	/**
	 * Preference key of the encrypted security key, written by saveEncryptedKey and read by
	 * getSecurityKey.
	 */
	private String encryptedKeyName = "ENCRYPTED_KEY";

	/**
	 * Cached decrypted key; while it is empty or null, getSecurityKey reads storage again.
	 */
	private String securityKey = "";

	private String emptyString = "";

	public static String defaultCode = "000000";
	/**
	 * Default values until isSupportXMPush finds a mi entry and overwrites them; they are static,
	 * so every caller sees the latest copy.
	 */
	public static String xmAccessId = "XIAOMI_APP_ID";
	public static String xmAccessKey = "XIAOMI_APP_KEY";
	/**
	 * Filled by isSupportGTPush and isSupportOPush and empty until then, so checkGetuiConfig
	 * reports a mismatch if it runs before isSupportGTPush.
	 */
	public static String getuiAccessId = "";
	public static String getuiAccessKey = "";
	public static String oppoAccessId = "";
	public static String oppoAccessKey = "";

	private String pn;
	private String appId;
	private String appKey;

	private boolean registerDone = false;
	private boolean stateFlag = false;
	private boolean extraStateFlag = false;

	private String deviceId;
	/**
	 * Server channel list set through setAccessInfos; while it is null, every isSupport* method
	 * returns false.
	 */
	ArrayList<DeviceResponseInfo.AccessInfo> accessInfos;
	private String pushToken;
	private String clientId;
	private String bindType;
	private String sdkVersion;

	private boolean enableBinderUserId;

	/**
	 * Pending user-id and alias changes in arrival order; the head is what the next request sends,
	 * and the matching exit*Queue method removes it.
	 */
	private ArrayList<UserInfo> userInfoQueue = new ArrayList<UserInfo>();
	private ArrayList<String> aliasQueue = new ArrayList<String>();
	/**
	 * Last user popped from userInfoQueue or chosen by saveUserInfo; getUserInfo returns it when
	 * the queue is empty.
	 */
	private UserInfo currentUserInfo;
	/**
	 * Same role for aliases, but getAlias also updates it while only peeking.
	 */
	private String mAlias;
	private ArrayList<HistoryMessage> historyMessages;

	private boolean pushEnabled;

	// 默认的推送通道
	private String defaultPushType = miType;

	/**
	 * Read and written only through the synchronized accessors, under the instance lock.
	 */
	private long timeStamp = 0;

	private ParameterManager() {
	}

	/**
	 * Synchronized so two threads making the first call at the same time cannot create two
	 * instances.
	 */
	public static synchronized ParameterManager getInstance() {
		if (instance == null) {
			instance = new ParameterManager();
		}
		return instance;
	}

	/**
	 * The field changes even if the write fails, since the exception is only logged; commit writes
	 * synchronously, so the stored value is in place on return.
	 */
	public void setAppId(String appId, Context context) {
		this.appId = appId;

		try {

			SharedPreferences preferences = PushLog.getSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();

			editor.putString(APP_ID, this.appId);

			editor.commit();
		} catch (Exception e) {

			PushLog.logError(TAG, "setAppID error:" + e.toString());
		}
	}

	public void setAppKey(String appKey, Context context) {
		this.appKey = appKey;

		try {

			SharedPreferences preferences = PushLog.getSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();

			// The app key is stored encrypted with PushLog.storageKey; getAppKey decrypts it with
			// the same key.
			String enCryptedAppKey = AesCipher.encrypt(PushLog.storageKey, this.appKey);

			editor.putString(appKeyKey, enCryptedAppKey);

			editor.commit();

		} catch (Exception e) {

			PushLog.logError(TAG, "setAppKey error:" + e.toString());
		}
	}

	public void setPn(String pn, Context context) {
		// A null pn becomes "" in memory and nothing is written, so a pn stored earlier remains
		// and getPn still returns it when given a context.
		if (pn != null) {
			this.pn = pn;

			if (context != null) {
				try {

					SharedPreferences preferences = PushLog.getSharedPreferences(context);
					SharedPreferences.Editor editor = preferences.edit();

					editor.putString(pnKey, this.pn);

					editor.commit();

				} catch (Exception e) {

					PushLog.logError(TAG, "setAppID error:" + e.toString());
				}
			}

		} else {
			this.pn = "";
		}
	}

	/**
	 * Duplicates are kept; each call adds one entry, and each entry needs its own exitAliasQueue
	 * call.
	 */
	public synchronized void addAliasToQueue(String alias) {
		if (aliasQueue != null) {
			aliasQueue.add(alias);
		}
	}

	/**
	 * Peeks without removing: returns the head if there is one and records it in mAlias, otherwise
	 * the last alias popped or saved, which may be null.
	 */
	public synchronized String getAlias() {
		String alias = mAlias;

		if (aliasQueue != null && aliasQueue.size() > 0) {
			alias = aliasQueue.get(0);
			mAlias = alias;
		}

		return alias;
	}

	public synchronized int getAliasQueueSize() {
		if (aliasQueue != null) {
			return aliasQueue.size();
		}
		return 0;
	}

	/**
	 * Pops the head whenever there is one, even if it does not match; the result only says whether
	 * it matched ignoring case. Example: queue ["a","b"], exitAliasQueue("A") removes "a", sets
	 * mAlias to "a" and returns true. On an empty queue nothing is removed, and the result is true
	 * only for alias "".
	 */
	public synchronized boolean exitAliasQueue(String alias) {

		boolean ret = false;
		String removeAlias = "";
		if (aliasQueue != null && aliasQueue.size() > 0) {
			removeAlias = aliasQueue.remove(0);
			mAlias = removeAlias;
		}

		if (removeAlias != null && removeAlias.equalsIgnoreCase(alias)) {
			ret = true;
		}
		PushLog.logInfo(TAG, "exitQueueAlias ret :" + ret);
		return ret;

	}

	/**
	 * Each call adds one entry, and the userId or source may be null; saveUserInfo skips an entry
	 * whose id is null.
	 */
	public synchronized void addUserInfoToQueue(String userId, String source) {
		if (userInfoQueue != null) {
			userInfoQueue.add(new UserInfo(userId, source));
		}
	}

	/**
	 * Unlike getAlias, peeking here leaves currentUserInfo unchanged; it changes only in
	 * exitUserInfoQueue and saveUserInfo.
	 */
	public synchronized UserInfo getUserInfo() {
		UserInfo userInfo = currentUserInfo;

		if (userInfoQueue != null && userInfoQueue.size() > 0) {
			userInfo = userInfoQueue.get(0);
		}

		return userInfo;
	}

	public synchronized int getUserInfoQueueSize() {
		if (userInfoQueue != null) {
			return userInfoQueue.size();
		}
		return 0;
	}

	/**
	 * Pops the head whenever there is one and makes it current; returns true only when it equals
	 * userInfo under UserInfo.equals. On an empty queue it returns false and currentUserInfo keeps
	 * its value.
	 */
	public synchronized boolean exitUserInfoQueue(UserInfo userInfo) {

		boolean ret = false;
		UserInfo removeUserInfo = null;
		if (userInfoQueue != null && userInfoQueue.size() > 0) {
			removeUserInfo = userInfoQueue.remove(0);
			currentUserInfo = removeUserInfo;
		}

		if (removeUserInfo != null && removeUserInfo.equals(userInfo)) {
			ret = true;
		}
		PushLog.logInfo(TAG, "exitQueueUserInfo ret :" + ret);
		return ret;

	}

	public synchronized void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public synchronized long getTimeStamp() {
		return timeStamp;
	}

	/**
	 * With a null context only the field is updated, so getDeviceId has nothing stored to fall
	 * back to.
	 */
	public void setDeviceId(String deviceId, Context context) {
		this.deviceId = deviceId;

		if (context != null) {
			try {

				SharedPreferences preferences = PushLog.getSharedPreferences(context);
				SharedPreferences.Editor editor = preferences.edit();

				editor.putString(deviceIdKey, this.deviceId);

				editor.commit();
			} catch (Exception e) {
				PushLog.logError(TAG,
						"store deviceID to sharedPreferences error: "
								+ e.toString());
			}

		}

	}

	/**
	 * Kept by reference; the isSupport* methods scan whatever list is set when they run.
	 */
	public void setAccessInfos(ArrayList<DeviceResponseInfo.AccessInfo> accessInfos) {
		this.accessInfos = accessInfos;

	}

	public void setPushToken(String pushToken) {
		this.pushToken = pushToken;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setBindType(String bindType) {
		this.bindType = bindType;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public void setPushEnabled(boolean pushEnabled) {
		this.pushEnabled = pushEnabled;
	}

	public void setDefaultPushType(String pushType) {
		this.defaultPushType = pushType;
	}

	/**
	 * Plain fields without locking, unlike the queue and timestamp methods.
	 */
	public void setRegisterDone(boolean isDone) {
		registerDone = isDone;
	}

	public boolean isRegisterDone() {
		return registerDone;
	}

	/**
	 * Example: after setDefaultPushType(null) or setDefaultPushType(""), this returns "mi".
	 */
	public String getDefaultPushType() {
		String pushType = this.defaultPushType;
		if (TextUtils.isEmpty(this.defaultPushType)) {
			pushType = "mi";
		}

		return pushType;
	}

	public boolean isPushEnabled() {
		return this.pushEnabled;
	}

	public void setEnableBinderUserId(boolean enable) {
		this.enableBinderUserId = enable;
	}

	public boolean isEnableBinderUserId() {
		PushLog.logInfo(TAG, "getEnableBinderUserID: " + enableBinderUserId);
		return enableBinderUserId;
	}

	/**
	 * Returns the static value from the last isSupportXMPush match, or the initial default if none
	 * has matched.
	 */
	public String getXMPushId() {
		PushLog.logInfo(TAG, "getXMPushID:" + xmAccessId);
		return xmAccessId;
	}

	public String getXMPushKey() {
		PushLog.logInfo(TAG, "getXMPushKey:" + xmAccessKey);
		return xmAccessKey;
	}

	/**
	 * The in-memory value wins when it is non-empty; otherwise the stored copy is decrypted with
	 * PushLog.storageKey. Returns null when nothing is stored, the context is null or decryption
	 * throws, and a decrypted value is not cached back into appKey.
	 */
	public String getAppKey(Context context) {
		String ret = null;
		if (!TextUtils.isEmpty(this.appKey)) {
			ret = this.appKey;
		} else {

			if (context != null) {

				try {
					SharedPreferences preferences = PushLog.getSharedPreferences(context);
					String enCryptedAppKey = preferences.getString(appKeyKey,
							"");

					if (!TextUtils.isEmpty(enCryptedAppKey)) {
						ret = AesCipher
								.decrypt(PushLog.storageKey, enCryptedAppKey);
					}

				} catch (Exception e) {

					PushLog.logError(TAG, "getAppKey error:" + e.toString());
				}
			}
		}

		return ret;
	}

	/**
	 * Ids compare ignoring case. The first call with a non-empty id fills the cache: rows older
	 * than secondsPerWeek are deleted, then all remaining rows are read, and later calls scan
	 * memory only. A null or empty msgId returns false without touching the database.
	 */
	public synchronized boolean hasHistoryMessage(String msgId, Context context) {

		boolean ret = false;

		if (!TextUtils.isEmpty(msgId)) {
			if (historyMessages == null) {

				// Uses the same clock as saveHistoryMessage, so the pruning cutoff matches the
				// stored times.
				long current = Long.valueOf(currentTimeSecondsString());

				DbOperater.getInstance(context).deleteBeforeTime(
						new HistoryMessage(msgId, null, false, 0), current
								- secondsPerWeek);

				historyMessages = (ArrayList<HistoryMessage>) DbOperater
						.getInstance(context).queryAll(
								new HistoryMessage(msgId, null, false, 0));
			}

			for (int i = 0; i < historyMessages.size(); i++) {

				if (msgId.equalsIgnoreCase(historyMessages.get(i).msgid)) {

					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * 7 * 24 * 60 * 60 = 604800 seconds; this, not historyExpireSeconds, is the window used when
	 * pruning history.
	 */
	private static final int secondsPerWeek = 7 * 24 * 60 * 60;

	/**
	 * The time comes from currentTimeSecondsString. The message is added to memory only if the
	 * cache is already loaded; otherwise it goes only to the database and the next lazy load reads
	 * it from there. This keeps a partial list from blocking that load, which runs only while the
	 * cache is null.
	 */
	public synchronized void saveHistoryMessage(String msgId, String msgType,
			boolean show, Context context) {
		HistoryMessage historyMessage = new HistoryMessage(msgId, msgType,
				show, Long.valueOf(currentTimeSecondsString()));

		if (historyMessages != null) {
			historyMessages.add(historyMessage);
		}

		// save to database
		DbOperater.getInstance(context).save(historyMessage);
	}

	/**
	 * Same lazy load as hasHistoryMessage, but a null context also returns null before the
	 * database is touched; the first match ignoring case is returned.
	 */
	public synchronized HistoryMessage getHistoryMessage(String msgId,
			Context context) {
		if (TextUtils.isEmpty(msgId) || context == null) {
			return null;
		}

		if (historyMessages == null) {

			long current = Long.valueOf(currentTimeSecondsString());
			// get HistoryMessage info from database and delete expired
			// message(more than 1 week ago)
			DbOperater.getInstance(context).deleteBeforeTime(
					new HistoryMessage(msgId, null, false, 0), current - secondsPerWeek);
			historyMessages = (ArrayList<HistoryMessage>) DbOperater
					.getInstance(context).queryAll(
							new HistoryMessage(msgId, null, false, 0));
		}

		for (int i = 0; i < historyMessages.size(); i++) {

			if (msgId.equalsIgnoreCase(historyMessages.get(i).msgid)) {

				return historyMessages.get(i);
			}
		}
		return null;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	/**
	 * Falls back to storage only when the field is empty. The stored lookup defaults to the field
	 * itself, so with nothing stored the result is that field, null or "".
	 */
	public String getDeviceId(Context context) {

		String ret = deviceId;

		if (TextUtils.isEmpty(deviceId)) {

			if (context != null) {
				try {

					SharedPreferences preferences = PushLog.getSharedPreferences(context);
					ret = preferences.getString(deviceIdKey, deviceId);

				} catch (Exception e) {
					PushLog.logError(TAG,
							"get sharedPreferences deviceID error: "
									+ e.toString());
				}
			}
		}

		return ret;
	}

	/**
	 * Returns "" when nothing is stored and null when the context is null; a stored value is not
	 * cached into appId.
	 */
	public String getAppId(Context context) {

		String ret = null;

		if (!TextUtils.isEmpty(appId)) {

			return appId;
		} else {

			if (context != null) {
				ret = PushLog.getSharedPreferences(context).getString(APP_ID, "");
			}

		}

		return ret;

	}

	/**
	 * With a context, the stored pn wins and the field is only the default; without one, the field
	 * is returned if non-empty, else null. Example: "x" in memory and "y" stored gives "y".
	 */
	public String getPn(Context context) {

		String ret = null;

		if (!TextUtils.isEmpty(pn)) {
			ret = pn;
		}

		if (context != null) {
			try {
				ret = PushLog.getSharedPreferences(context).getString(pnKey, pn);
			} catch (Exception e) {
				PushLog.logError(TAG, "getPn error: " + e.toString());
			}
		}

		return ret;

	}

	/**
	 * As a side effect, the first mi entry's accessid and accesskey replace xmAccessId and
	 * xmAccessKey, and the break ignores later matches. With no match or a null list it returns
	 * false and the statics keep their values.
	 */
	public boolean isSupportXMPush() {
		boolean ret = false;

		if (accessInfos != null) {
			for (int i = 0; i < accessInfos.size(); i++) {

				if (ParameterManager.miType
						.equalsIgnoreCase(accessInfos.get(i).type)) {
					ret = true;

					xmAccessId = accessInfos.get(i).accessid;
					xmAccessKey = accessInfos.get(i).accesskey;

					break;
				}
			}

			PushLog.logInfo(TAG, "isSupportXMPush :" + ret);

		} else {
			PushLog.logInfo(TAG, "isSupportXMPush accessInfos is null");
		}

		return ret;
	}

	/**
	 * Same scan for gt; it must run before checkGetuiConfig, which compares the manifest against
	 * the values copied here.
	 */
	public boolean isSupportGTPush() {
		boolean ret = false;

		if (accessInfos != null) {
			for (int i = 0; i < accessInfos.size(); i++) {

				if (ParameterManager.getuiType.equalsIgnoreCase(accessInfos
						.get(i).type)) {
					ret = true;

					getuiAccessId = accessInfos.get(i).accessid;
					getuiAccessKey = accessInfos.get(i).accesskey;

					break;
				}
			}

			PushLog.logInfo(TAG, "isSupportGTPush :" + ret);

		} else {
			PushLog.logInfo(TAG, "isSupportGTPush accessInfos is null");
		}

		return ret;
	}

	/**
	 * Same scan for oppo, filling oppoAccessId and oppoAccessKey.
	 */
	public boolean isSupportOPush() {
		boolean ret = false;

		if (accessInfos != null) {
			for (int i = 0; i < accessInfos.size(); i++) {

				if (ParameterManager.oppoType.equalsIgnoreCase(accessInfos
						.get(i).type)) {
					ret = true;

					oppoAccessId = accessInfos.get(i).accessid;
					oppoAccessKey = accessInfos.get(i).accesskey;

					break;
				}
			}

			PushLog.logInfo(TAG, "isSupportOPush :" + ret);

		} else {
			PushLog.logInfo(TAG, "isSupportOPush accessInfos is null");
		}

		return ret;
	}

	// check getui push is correctly config or not
	public void checkGetuiConfig(Context context) {

		// Only logs. All three manifest values must be present, and the id and key must equal
		// getuiAccessId and getuiAccessKey, while the secret is checked for presence only. A
		// failed package lookup is caught and logged.
		if (context != null) {
			try {

				ApplicationInfo applicationInfo = context
						.getPackageManager()
						.getApplicationInfo(context.getPackageName(),
								PackageManager.GET_META_DATA);

				if (applicationInfo != null) {
					if (applicationInfo.metaData != null) {
						String getuiAppId = applicationInfo.metaData
								.getString("PUSH_APPID");
						String getuiAppSecret = applicationInfo.metaData
								.getString("PUSH_APPSECRET");
						String getuiAppKey = applicationInfo.metaData
								.getString("PUSH_APPKEY");

						if (TextUtils.isEmpty(getuiAppId)
								|| TextUtils.isEmpty(getuiAppKey)
								|| TextUtils.isEmpty(getuiAppSecret)) {
							Log.e("PushUtils",
									"error: getui PUSH_APPID or PUSH_APPKEY or PUSH_APPSECRET in AndroidMinifest.xml is empty ,can't use getui push, please contact wpush developer!");
						} else {
							if (!getuiAppId.equals(getuiAccessId)
									|| !getuiAppKey.equals(getuiAccessKey)) {
								Log.e("PushUtils",
										"error: getui PUSH_APPID or PUSH_APPKEY in AndroidMinifest.xml is not correct , please contact wpush developer!");
							}
						}

					}
				}

			} catch (Exception e) {
				PushLog.logError(TAG,
						"check getui config exception: " + e.toString());
			}

		}

	}

	/**
	 * These builders read appId, deviceId and pn straight from memory, so setAppId, setDeviceId
	 * and setPn must run first; createArriveReportParameter uses the storage-backed getters
	 * instead.
	 */
	public VersionInfo createVersionInfo() {

		VersionInfo versionInfo = new VersionInfo();
		versionInfo.version = protocolVersion;
		versionInfo.appid = appId;
		return versionInfo;
	}

	public DeviceInfo createDeviceInfo(Context context) {

		return PushLog.getDeviceInfo(context, appId, pn);
	}

	public DeviceIDParameter createDeviceIDParameter(Context context) {

		return new DeviceIDParameter(protocolVersion, appId, PushLog.getDeviceInfo(context,
				appId, pn));
	}

	public TokenParameter createTokenParameter(Context context) {
		// The token flag comes from PushLog.getTokenFlag and is sent with the push token, client
		// id and bind type set earlier through the setters.
		boolean tokenFlag = PushLog.getTokenFlag(context);

		return new TokenParameter(new DeviceIDInfo(protocolVersion, appId,
				deviceId), PushLog.getDeviceInfo(context, appId, pn), pushToken, clientId,
				bindType, tokenFlag);
	}

	/**
	 * Sends the head of the user queue, or currentUserInfo when the queue is empty, which may be
	 * null.
	 */
	public UserIDParameter createUserIDParameter() {
		return new UserIDParameter(new DeviceIDInfo(protocolVersion, appId,
				deviceId), getUserInfo());
	}

	/**
	 * getAlias also sets mAlias to the queue head as a side effect.
	 */
	public AliasParamter createAliasParameter() {
		return new AliasParamter(new DeviceIDInfo(protocolVersion, appId,
				deviceId), getAlias());
	}

	/**
	 * ARRIVE maps to "1" and any other operate type to "2". Every id comes through a
	 * storage-backed getter, so the report can still be built from stored values after the fields
	 * are empty, given a context.
	 */
	public ArriveReportParameter createArriveReportParameter(String msgid,
			ArriveReportParameter.OperateType operateType, String pushType,
			Context context) {
		return new ArriveReportParameter(new DeviceIDInfo(protocolVersion,
				getAppId(context), getDeviceId(context)),
				getUserInfoOrStored(context), currentTimeSecondsString(),
				getPn(context), PushLog.getImei(context),
				msgid,
				String.valueOf(operateType == ArriveReportParameter.OperateType.ARRIVE ? 1 : 2),
				pushType, getAliasOrStored(context));
	}

	/**
	 * Mixes sources: app id, device id and pn come from memory only, while user and alias fall
	 * back to storage.
	 */
	public AliveReportParameter createAliveReportParameter(Context context) {

		return new AliveReportParameter(new DeviceIDInfo(protocolVersion,
				appId, deviceId), getUserInfoOrStored(context),
				currentTimeSecondsString(), pn, PushLog.getImei(context), getAliasOrStored(context));
	}

	/**
	 * userid is "" when no user is queued or current; the imei is passed in, not read here.
	 */
	public UnCallBackMessage createUnCallBackMessage(Push.PushMessage message,
			boolean show, String pushType, String imei) {
		String userid = "";

		UserInfo userInfo = getUserInfo();

		if (userInfo != null) {
			userid = userInfo.getUserid();
		}

		return new UnCallBackMessage(message, userid, show, pushType, imei);
	}

	public DeviceResponseInfo createDeviceResponseInfo(int version, String pn,
			String pushToken, boolean enable, ArrayList<DeviceResponseInfo.AccessInfo> accessInfos) {

		return new DeviceResponseInfo(version, pn, pushToken, enable,
				accessInfos);
	}

	// Some utils methods
	public static void setLastBinderTokenTime(Context context) {
		try {

			SharedPreferences preferences = PushLog.getSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();

			// clearLastBinderTokenTime writes 0 instead of removing the key, so
			// getLastBinderTokenTime returns 0 both after a clear and before any bind.
			long time = currentTimeSeconds();

			editor.putLong(bindTokenTimeKey, time);

			editor.commit();
		} catch (Exception e) {

			PushLog.logError(TAG, "setLastBinderTokenTime error: " + e.toString());
		}

	}

	public static long getLastBinderTokenTime(Context context) {

		long ret = 0;

		try {
			// Read errors are logged and also return 0.
			ret = PushLog.getSharedPreferences(context).getLong(
					bindTokenTimeKey, 0);
		} catch (Exception e) {

			PushLog.logError(TAG, "getLastBinderTokenTime error: " + e.toString());
		}

		return ret;
	}

	public static void clearLastBinderTokenTime(Context context) {

		try {

			SharedPreferences preferences = PushLog.getSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();

			editor.putLong(bindTokenTimeKey, 0);

			editor.commit();
		} catch (Exception e) {

			PushLog.logError(TAG, "clearLastBinderTokenTime error: " + e.toString());
		}

	}

	public void saveAlias(Context context) {

		if (context == null) {
			PushLog.logError(TAG, "saveAlias context is null");
			return;
		}

		// Takes the queue head if there is one, else keeps the current mAlias.
		mAlias = getAlias();

		// Only null is skipped; an empty alias is still written.
		if (mAlias == null) {
			PushLog.logError(TAG, "saveAlias alias is empty,not save");
			return;
		}

		try {
			SharedPreferences preferences = PushLog.getSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			// An empty alias is written as-is and any other value is encrypted with
			// PushLog.storageKey; getSavedAlias decrypts only non-empty values, so both kinds read
			// back unchanged. The save time goes into the same commit.
			editor.putString(aliasKey,
					mAlias.equals(emptyAlias) ? mAlias : AesCipher.encrypt(
							PushLog.storageKey, mAlias));
			editor.putLong(saveAliasTimeKey, currentTimeSeconds());
			editor.commit();
		} catch (Exception e) {
			PushLog.logError(TAG, "saveAlias error:" + e.toString());
		}
	}

	public String getSavedAlias(Context context) {

		String alias = emptyAlias;

		if (context == null) {
			PushLog.logError(TAG, "getSavedAlias context is null");
			return alias;
		}

		try {
			SharedPreferences sharedPref = PushLog.getSharedPreferences(context);
			alias = sharedPref.getString(aliasKey, emptyAlias);
			if (!TextUtils.isEmpty(alias)) {
				alias = AesCipher.decrypt(PushLog.storageKey, alias);
			}
		} catch (Exception e) {
			// A decryption failure returns "" rather than the stored text.
			PushLog.logError(TAG, "getSavedAlias error: " + e.toString());
			alias = emptyAlias;
		}

		return alias;
	}

	public long getSavedAliasTime(Context context) {

		long savedAliasTime = 0;

		if (context == null) {
			PushLog.logError(TAG, "getSavedAliaTime context is null");
			return savedAliasTime;
		}

		try {
			SharedPreferences sharedPref = PushLog.getSharedPreferences(context);
			savedAliasTime = sharedPref.getLong(saveAliasTimeKey, 0);
		} catch (Exception e) {
			PushLog.logError(TAG, "getSavedAliaTime error: " + e.toString());
		}

		return savedAliasTime;
	}

	public void saveSendAliasSuccess(boolean isSendAliasSuccess, Context context) {

		if (context == null) {
			PushLog.logError(TAG, "saveSendAliasSuccess context is null");
			return;
		}

		try {
			SharedPreferences sharedPref = PushLog.getSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPref.edit();
			// clearStoredAlias removes this flag, after which isSendAliasSuccess returns false.
			editor.putBoolean(sendAliasSuccessKey, isSendAliasSuccess);
			editor.commit();
		} catch (Exception e) {
			PushLog.logError(TAG, "saveSendAliasSuccess error:" + e.toString());
		}
	}

	public boolean isSendAliasSuccess(Context context) {

		boolean sendAliasSuccess = false;

		if (context == null) {
			PushLog.logError(TAG, "getSendAliasSucess context is null");
			return sendAliasSuccess;
		}

		try {
			SharedPreferences sharedPref = PushLog.getSharedPreferences(context);
			sendAliasSuccess = sharedPref.getBoolean(sendAliasSuccessKey, false);
		} catch (Exception e) {
			PushLog.logError(TAG, "getSendAliasSuccess error:" + e.toString());
		}

		return sendAliasSuccess;
	}

	public void saveUserInfo(Context context) {

		if (context == null) {
			PushLog.logError(TAG, "saveUserInfo context is null");
			return;
		}

		// Same head-or-current choice as getUserInfo, but here the result also becomes
		// currentUserInfo.
		currentUserInfo = getUserInfo();

		if (currentUserInfo == null || currentUserInfo.getUserid() == null) {
			PushLog.logError(TAG, "saveUserInfo userid is empty,not save");
			return;
		}

		try {
			SharedPreferences sharedPref = PushLog.getSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPref.edit();
			// The user id is stored in plain text, unlike the alias and the app key.
			editor.putString(userIdKey, currentUserInfo.getUserid());

			String source = currentUserInfo.getSource();
			// A null source is written as "", so a saved source always reads back as a string.
			if (source == null) {
				source = "";
			}
			editor.putString(userSourceKey, source);
			editor.putLong(saveUserIdTimeKey, currentTimeSeconds());

			editor.commit();
		} catch (Exception e) {
			PushLog.logError(TAG, "saveUserInfo error:" + e.toString());
		}
	}

	public void clearStoredUserInfo(Context context) {

		if (context == null) {
			PushLog.logError(TAG, "clearStoredUserInfo context is null");
			return;
		}

		try {
			SharedPreferences sharedPref = PushLog.getSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPref.edit();
			// Removing the success flag together with the id makes isSendUserIdSuccess return
			// false after a clear.
			editor.remove(userIdKey);
			editor.remove(userSourceKey);
			editor.remove(saveUserIdTimeKey);
			editor.remove(sendUserIdSuccessKey);
			editor.commit();
		} catch (Exception e) {
			PushLog.logError(TAG, "clearStoredUserInfo error:" + e.toString());
		}
	}

	public void clearStoredAlias(Context context) {

		if (context == null) {
			PushLog.logError(TAG, "clearStoredAlias context is null");
			return;
		}

		try {
			SharedPreferences sharedPref = PushLog.getSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPref.edit();
			// Same for the alias keys: afterwards isSendAliasSuccess returns false and
			// getSavedAliasTime returns 0.
			editor.remove(aliasKey);
			editor.remove(saveAliasTimeKey);
			editor.remove(sendAliasSuccessKey);
			editor.commit();
		} catch (Exception e) {
			PushLog.logError(TAG, "clearStoredAlias error:" + e.toString());
		}
	}

	/**
	 * Never returns null: a UserInfo with an empty user id and source comes back when the context
	 * is null, nothing is stored or the read fails.
	 */
	public UserInfo getSavedUserInfo(Context context) {

		UserInfo userInfo = new UserInfo(emptyUserId, "");

		if (context == null) {
			PushLog.logError(TAG, "getSavedUserInfo context is null");
			return userInfo;
		}

		try {
			SharedPreferences sharedPref = PushLog.getSharedPreferences(context);

			String userid = sharedPref.getString(userIdKey, emptyUserId);
			String source = sharedPref.getString(userSourceKey, "");

			userInfo = new UserInfo(userid, source);
		} catch (Exception e) {
			PushLog.logError(TAG, "getSavedUserInfo error:" + e.toString());
		}

		return userInfo;
	}

	public long getSavedUserIdTime(Context context) {

		long savedUserIdTime = 0;

		if (context == null) {
			PushLog.logError(TAG, "getSavedUserIdTime context is null");
			return savedUserIdTime;
		}

		try {

			SharedPreferences sharedPref = PushLog.getSharedPreferences(context);
			// 0 means the id was never saved, was cleared or could not be read.
			savedUserIdTime = sharedPref.getLong(saveUserIdTimeKey, 0);
		} catch (Exception e) {
			PushLog.logError(TAG, "getSavedUserId error:" + e.toString());
		}

		return savedUserIdTime;

	}

	public void saveSendUserIdSuccess(boolean isSendUserIdSuccess,
			Context context) {

		if (context == null) {
			PushLog.logError(TAG, "saveSendUserIdSuccess context is null");
			return;
		}

		try {
			SharedPreferences sharedPref = PushLog.getSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean(sendUserIdSuccessKey, isSendUserIdSuccess);
			editor.commit();
		} catch (Exception e) {
			PushLog.logError(TAG, "saveSendUserIdSuccess error:" + e.toString());
		}
	}

	public boolean isSendUserIdSuccess(Context context) {

		boolean sendUserIdSuccess = false;

		if (context == null) {
			PushLog.logError(TAG, "getSendUserIdSuccess context is null");
			return sendUserIdSuccess;
		}

		try {
			SharedPreferences sharedPref = PushLog.getSharedPreferences(context);
			sendUserIdSuccess = sharedPref
					.getBoolean(sendUserIdSuccessKey, false);
		} catch (Exception e) {
			PushLog.logError(TAG, "getSendUserIdSuccess error:" + e.toString());
		}

		return sendUserIdSuccess;
	}

	private static String currentTimeSecondsString() {

		// Epoch milliseconds minus the default zone's raw offset, in whole seconds; daylight
		// saving is not applied. Example: offset +8 h is 28,800,000 ms, so 1,700,000,000,000 ms
		// gives (1,700,000,000,000 − 28,800,000) / 1000 = 1,699,971,200.
		return String.valueOf((Calendar.getInstance().getTimeInMillis() - TimeZone
				.getDefault().getRawOffset()) / 1000);
	}

	public static long currentTimeSeconds() {

		// Same value as currentTimeSecondsString but as a long; the stored save times and history
		// rows all use this clock, so comparisons between them agree.
		return (Calendar.getInstance().getTimeInMillis() - TimeZone
				.getDefault().getRawOffset()) / 1000;
	}
	
	/**
	 * Order: cached key, then the stored encrypted key, then the app key. With no encrypted key
	 * stored, the app key becomes the key and loadSecurityKey does nothing. If an encrypted key is
	 * stored but fails to decrypt, the result stays "". A null app key leaves securityKey null, so
	 * the next call tries again.
	 */
	public String getSecurityKey(Context context) {

		if (!TextUtils.isEmpty(securityKey)) {
			return securityKey;
		}

		String encKey = null;

		// get key from local
		if (context != null) {
			try {

				encKey = PushLog.getSharedPreferences(context).getString(encryptedKeyName,
						emptyString);

			} catch (Exception e) {

				PushLog.logError(TAG, "get key from sp error: " + e.toString());
			}
		}

		try {

			if (TextUtils.isEmpty(encKey)) {

				securityKey = getInstance().getAppKey(context);

			}

			// Called even after the fallback; it returns at once for an empty encKey, and
			// otherwise overwrites securityKey with the decrypted key.
			loadSecurityKey(encKey, context);

		} catch (Exception e) {

			PushLog.logError(TAG, "getSecurityKey error:" + e.toString());
		}

		return securityKey;
	}

	/**
	 * Does nothing for a null context or empty input. Decryption uses the app key from getAppKey,
	 * so that key must be available; bytes become a String in the platform default charset.
	 * Failures are logged and leave securityKey and keyVersion unchanged.
	 */
	public void loadSecurityKey(String encryptedSecurityKey, Context context) {

		if (context != null && !TextUtils.isEmpty(encryptedSecurityKey)) {
			try {
				byte[] keyInfoBytes = CbcCipher.decryptText(getInstance()
						.getAppKey(context), encryptedSecurityKey, 0);

				if (keyInfoBytes != null) {
					// reversed text: first 16 chars are the key, the rest is
					// the key version
					StringBuilder stringBuilder = new StringBuilder(new String(
							keyInfoBytes));
					stringBuilder.reverse();

					String keyInfo = stringBuilder.toString();

					// At least one character must follow the 16-character key to hold the version;
					// text of 16 characters or fewer is rejected.
					if (keyInfo.length() <= 16) {
						PushLog.logError(TAG, "key length is error");
					} else {
						// Example: reversed text "abcdefghijklmnop3" gives key "abcdefghijklmnop"
						// and version 3. Parsing runs before either field is set, so a non-numeric
						// version throws and changes neither field.
						String versionNumStr = keyInfo.substring(16);
						String keyStr = keyInfo.substring(0, 16);

						keyVersion = Integer.parseInt(versionNumStr);
						securityKey = keyStr;
					}
				}

			} catch (Exception e) {

				PushLog.logError(TAG, e.toString());
			}

		}
	}

	/**
	 * Only stores the value; a securityKey already cached stays in use until loadSecurityKey is
	 * called with the new value.
	 */
	public void saveEncryptedKey(String encrypted, Context context) {

		if (context != null) {
			try {

				SharedPreferences preferences = PushLog.getSharedPreferences(context);
				SharedPreferences.Editor editor = preferences.edit();

				editor.putString(encryptedKeyName, encrypted);

				editor.commit();

			} catch (Exception e) {

				PushLog.logError(TAG, "set enc key to sp error: " + e.toString());
			}

		}

	}
	
	public UserInfo getUserInfoOrStored(Context context)
    {
		// Falls back to the saved user when neither the queue head nor the current user has a
		// non-empty id; with a null context the result may be null.
		UserInfo userInfo = getUserInfo();
        if ((userInfo == null || TextUtils.isEmpty(userInfo.getUserid())) && context != null)
        {
            userInfo = getSavedUserInfo(context);
        }

        return userInfo;
    }
	
    public String getAliasOrStored(Context context)
    {
        // Same fallback for aliases; getAlias also updates mAlias here.
        String alias = getAlias();
        if(TextUtils.isEmpty(alias) && context != null) {
            alias = getSavedAlias(context);
        }
        return alias;
    }
    
	/**
	 * Returns false only when both ids are non-empty and differ exactly, case included; if either
	 * is missing the check passes.
	 */
	public boolean checkAppIdMatch(Context context, String serviceAppId) {

		boolean ret = true;

		String localAppId = getAppId(context);
		if (!TextUtils.isEmpty(serviceAppId)
				&& !TextUtils.isEmpty(localAppId)) {

			if (!serviceAppId.equals(localAppId)) {

				PushLog.logError(TAG, "服务端提供的appid: " + serviceAppId + ",本地appid: "
						+ localAppId);
				return false;
			}
		}

		return ret;
	}
	
	/**
	 * Matches ignoring case against the four type codes; vendor must be non-null because it is
	 * dereferenced. Example: "MI" and "Oppo" pass, while any other code fails.
	 */
	public static boolean isSupportedVendor(String vendor) {
		
		boolean ret = true;

		if(!vendor.equalsIgnoreCase(xgType)
				&& !vendor.equalsIgnoreCase(miType)
				&& !vendor.equalsIgnoreCase(oppoType)
				&& !vendor.equalsIgnoreCase(getuiType)) {
			ret = false;
		}

		return ret;
	}
}
