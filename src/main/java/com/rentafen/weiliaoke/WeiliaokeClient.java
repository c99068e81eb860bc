/*
 * Static helpers around the push socket and the launcher. They start the socket service for a user
 * id, log out, store a badge count and broadcast it, clear notifications, and hand out the route
 * stored by WeiLiaoReceiver. Storage is shared through StorageShared keys: "iconShowNum" and
 * "routePath".
 */
package com.rentafen.weiliaoke;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.rentafen.anjukelib.PhoneInfo;
import com.rentafen.mobile.pushclient.socket.SocketService;
import com.rentafen.utils.StorageShared;

import java.util.List;

public class WeiliaokeClient {

	public static void createClient(Context context, String user) {
		SocketService.Config config = new SocketService.Config();
		// Any input that cannot be parsed, including null, leaves the id at 0; for example, "abc"
		// starts the service as user 0.
		Integer userId = 0;
		try {
			userId = Integer.parseInt(user);
		} catch (Exception e) {

		}
		config.userId = userId;
		// The device id is the two PhoneInfo values joined as strings.
		config.deviceId = PhoneInfo.DeviceID + PhoneInfo.NewID;
		config.appName = "a-ajkweiliaoke";
		config.closeWhenLogout = false;
		SocketService.start(context, config);
	}

	public static void userLogout(Context context, String user) {
		Integer userId = 0;
		try {
			userId = Integer.parseInt(user);
		} catch (Exception e) {

		}
		SocketService.userLogout(context);
	}

	/**
	 * A null count is treated as 0. The count is saved as a string before the broadcast, and the
	 * method always returns true.
	 */
	public static boolean setIconNum(Context context, Integer iconnum) {
		if (iconnum == null) {
			iconnum = 0;
		}
		Log.v("WeiliaokeClient", "iconnum:" + iconnum);
		StorageShared.getInstance(context).putString("iconShowNum", "" + iconnum);
		setBadge(context, iconnum);
		return true;
	}

	public static void setBadge(Context context, int count) {
		String launcherClassName = getLauncherClassName(context);
		// If no launcher activity of this package is found, nothing is broadcast, though
		// setIconNum has already stored the count.
		if (launcherClassName == null) {
			return;
		}
		// Launchers that listen for this action read the count, package and activity class from
		// these extras.
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launcherClassName);
		context.sendBroadcast(intent);
	}

	public static boolean clearPushNotifications(Context context) {
		try {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// cancel(1) targets the notification id that WeiLiaoReceiver posts; cancelAll then
			// removes everything else this app shows.
			notificationManager.cancel(1);
			notificationManager.cancelAll();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static String getLauncherClassName(Context context) {
		PackageManager packageManager = context.getPackageManager();

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
		// The first launcher activity whose package matches this app's package, ignoring case,
		// wins.
		for (ResolveInfo resolveInfo : resolveInfos) {
			String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
			if (pkgName.equalsIgnoreCase(context.getPackageName())) {
				String className = resolveInfo.activityInfo.name;
				Log.v("weiliaoke", "className:" + className);
				return className;
			}
		}
		return null;
	}

	/**
	 * Read-and-clear: the route is returned once and then reset to "", so a second call returns ""
	 * until a new type 1 push stores a route again.
	 */
	public static String getNowRoutePath(Context context) {
		String pushNotificationRoute = StorageShared.getInstance(context).getString("routePath");
		if (pushNotificationRoute == null) {
			pushNotificationRoute = "";
		}
		StorageShared.getInstance(context).putString("routePath", "");
		return pushNotificationRoute;
	}
}
