/*
 * Turns activity and page lifecycle calls into usage records for EventManager: app opens,
 * page-view counts, time in app, per-page network-session duration and page-view events. onResume
 * and onPause (or flushSession) share resume, pause and session-start timestamps in whole seconds.
 * Every computed duration outside 1 to 259199 seconds is recorded as 0. A pause longer than 30
 * seconds before the next resume counts as a new app open.
 */
package com.dortefen.wmdalite.logic;

import android.content.Context;
import android.text.TextUtils;

import com.dortefen.wmdalite.Logger;
import com.dortefen.wmdalite.datastruct.bean.EventParameter;
import com.dortefen.wmdalite.datastruct.bean.FullHeader;
import com.dortefen.wmdalite.datastruct.bean.UpdateAppUsedInfo;
import com.dortefen.wmdalite.manager.EventManager;
import com.dortefen.wmdalite.util.JsonUtil2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/*
 * 数据生成管理类
 */
public class SaveDataLogic {
	private static final Map<Context,SaveDataLogic> instanceCache = new HashMap<Context,SaveDataLogic>();
	private final Context mContext;
	
	/**
	 * Set on the first resume, so the app-open count is bumped once per instance, apart from the
	 * extra bumps after long pauses.
	 */
	private boolean sameSession;
	public long pageViewStart, pageViewEnd;
	
	private long sessionStartTime;
	private long pauseTime;
	private long resumeTime;
	private String pageName;
	public String pageUrl, currentUrl;
	/**
	 * Seconds between the last pause and the following resume when 30 or less; saveAppUsed adds it
	 * to the next used-time figure.
	 */
	private long pendingUsedTime;
	private boolean resumed;
	
	private SaveDataLogic(Context c){
		mContext = c;
	}
	public static SaveDataLogic getInstance(Context c){
		if(c == null)
			return null;
		synchronized(instanceCache){
			Context key = c.getApplicationContext();
			SaveDataLogic ret = instanceCache.get(key);
			if(ret == null){
				ret = new SaveDataLogic(c);
				instanceCache.put(key, ret);
			}
			return ret;
		}
	}
	/*
	 * 更新网络信息
	 */
	public void updateNetInfo(){
		try {
			long duration = 0L;
			long currentTime = (long) (System.currentTimeMillis() / 1000.0);
			if(sessionStartTime != 0){
				duration = currentTime - sessionStartTime;
			}
			// 259200 s is three days; longer spans, or a clock that moved backwards, are reported
			// as 0.
			if (duration <= 0 || duration >= 259200L) {
				duration = 0;
			}
			// Restarts the measurement, so the next call counts only the time from now.
			setSessionStartTime(currentTime);
			EventManager.getInstance(mContext).update(new FullHeader.NetStat(getPageName(), duration));
		} catch (Exception e) {
			Logger.error("SaveDataLogic", "updateNetInfo exception: " + e.toString());
		}
	}
	/*
	 * 保存页面信息
	 */
	public void savePageViewEvent(String url, EventManager em){
		try {
			String did = Logger.getDid();
			ArrayList<FullHeader.KeyValue> extInfo = new ArrayList<FullHeader.KeyValue>();
			extInfo.add(new FullHeader.KeyValue("url", url));
			long duration = 0L;
			if(pageViewStart != 0){
				// Uses the end time set by onPageEnd; e.g. start 100 and end 160 give used 60.
				duration = pageViewEnd - pageViewStart;
			}
			if (duration <= 0 || duration >= 259200L) {
				duration = 0;
			}
			extInfo.add(new FullHeader.KeyValue("used", String.valueOf(duration)));
			EventParameter eventParameter = new EventParameter("", 2, did, extInfo);			  
			//加入缓存
			JSONObject json = JsonUtil2.toJson(eventParameter);
			em.saveEvent(json.toString());
		} catch (Exception e) {
			Logger.error("SaveDataLogic", "savePageViewEvent exception: " + e.toString());
		}
	}
	/*
	 * 更新应用打开次数
	 */
	public void updateAppOpenTimes(EventManager em){
		try {
			em.update(new UpdateAppUsedInfo(true, 0, false));
		} catch (Exception e) {
			Logger.error("SaveDataLogic", "updateAppOtimes exception: " + e.toString());
		}
	}
	
	public void updateAppPageViews(EventManager em){
		try {
			em.update(new UpdateAppUsedInfo(false, 0, true));
		} catch (Exception e) {
			Logger.error("SaveDataLogic", "updateAppPV exception: " + e.toString());
		}
	}
	
	public void saveAppUsed(EventManager em){
		long resumetime = (long) (System.currentTimeMillis() / 1000.0);
		long duration = 0L;
		if(resumeTime != 0){
			// Example: resumed at 1000 and paused at 1010, after an earlier 5-second gap, gives
			// 1010 - 1000 + 5 = 15 seconds.
			duration = resumetime - resumeTime + pendingUsedTime;
		}	

		if(duration <= 0 || duration >= 259200L){
			duration = 0;
		}
		// Cleared even when the duration was discarded, so a carried gap is counted at most once.
		pendingUsedTime = 0;
		try {
			em.update(new UpdateAppUsedInfo(false, duration, false));
		} catch (Exception e) {
			Logger.error("SaveDataLogic", "saveAppUsed exception: " + e.toString());
		}
	}
	
	public void saveEventData(EventManager em,EventParameter eventParameter){
		try {
			em.saveEvent(JsonUtil2.toJson(eventParameter).toString());
		} catch (Exception e) {
			Logger.error("SaveDataLogic", "saveEventData exception: " + e.toString());
		}
	}
	
	
	public void onResume(EventManager em, Context activity){
		Logger.debug("SaveDataLogic", "isSameSession: " + sameSession);
		if (!sameSession) {
			updateAppOpenTimes(em);
			sameSession = true;
		}
		resumed = true;
		
		setResumeTime((long) (System.currentTimeMillis() / 1000.0));
		
		setPageName(Logger.getContextName(activity));
		// The resume time also starts the network-session clock that updateNetInfo measures from.
		setSessionStartTime(getResumeTime());
		if(getPauseTime() != 0){
			if(pauseTime == 0){
				pendingUsedTime = 0;
			}else{
				pendingUsedTime = resumeTime - pauseTime;
			}
			
			if(pendingUsedTime <= 0){
				pendingUsedTime = 0;
			}
			// 暂停超过30秒按重新打开计
			if(pendingUsedTime > 30L) {
				// Example: paused at 2000 and resumed at 2040 gives 40 s, above 30, so no time is
				// carried and another app open is counted.
				pendingUsedTime = 0;
				updateAppOpenTimes(em);
			}
		}	
		if(Logger.AUTO_PAGE_TRACK){
			// Automatic tracking keys pages by the activity's toString, so onPageEnd must receive
			// the same activity for the view to be saved.
			onPageStart(em, activity.toString());
		}
	}
	
	public void onPause(EventManager em, Context activity){
		setPauseTime((long) (System.currentTimeMillis() / 1000.0));
		
		saveAppUsed(em);
		
		String name = Logger.getContextName(mContext);
		if(getPageName() != "" && name == getPageName()) {
			updateNetInfo();
		}
		if(Logger.AUTO_PAGE_TRACK){
			onPageEnd(em, activity.toString());
		}
		resumed = false;
	}
	
	public void onPageStart(EventManager em, String url) {
		pageViewStart = (long) (System.currentTimeMillis() / 1000.0);
		this.pageUrl = url;
		updateAppPageViews(em);
	}
	
	public void onPageEnd(EventManager em, String url) {
		pageViewEnd = (long) (System.currentTimeMillis() / 1000.0);
		this.currentUrl = url;
		// A page view is saved only when start and end name the same url; an unmatched end only
		// updates the timestamp.
		if(!TextUtils.isEmpty(pageUrl) && pageUrl.equals(currentUrl)) {
			savePageViewEvent(currentUrl, em);
		}
	}
	
	public void flushSession(EventManager em) {
		// Acts only while resumed: it records the time used so far and restarts the clock, so a
		// later pause does not count that time again.
		if (resumed) {
			saveAppUsed(em);
			this.setResumeTime((long)(System.currentTimeMillis() / 1000.0));
			
			String name = Logger.getContextName(mContext);
			if(getPageName() != "" && name == getPageName()) {
				updateNetInfo();
			}
		}
	}
	public String getPageName() {
		return pageName;
	}
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}
	public void setSessionStartTime(long sessionStartTime) {
		this.sessionStartTime = sessionStartTime;
	}
	public long getPauseTime() {
		return pauseTime;
	}
	public long getResumeTime() {
		return resumeTime;
	}
	public void setResumeTime(long resumeTime) {
		this.resumeTime = resumeTime;
	}
	public void setPauseTime(long pauseTime) {
		this.pauseTime = pauseTime;
	}
	public boolean isResumed() {
		return resumed;
	}
	
}
