/*
 * Turns an incoming push broadcast into a system notification when the app is not on screen or
 * isSuopin() is true, and refreshes the icon count on every broadcast. The JSON body supplies the
 * title, text and a push type. Type 1 stores the route "grabList" under "routePath", which
 * WeiliaokeClient.getNowRoutePath later reads once and clears.
 */
package com.rentafen.weiliaoke;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.alibaba.fastjson.JSONObject;
import com.rentafen.mobile.pushclient.socket.SocketConsts;
import com.rentafen.utils.StorageShared;

public class WeiLiaoReceiver extends BroadcastReceiver {

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		MainApplication application = MainApplication.getInstance();
		if (!application.isAppCurentScreen(context) || MainApplication.getInstance().isSuopin()) {
			String body = intent.getStringExtra(SocketConsts.BROADCAST_COLUMN_BODY);

			String jTitle;
			String jContent;
			Integer jType = null;
			// With no body, a fixed title and text are shown, and the push type stays null.
			if (body == null) {
				jTitle = "新消息";
				jContent = "您有新消息,快去查看吧";
			} else {

				JSONObject jsonObj = JSONObject.parseObject(body);
				jTitle = jsonObj.getString(SocketConsts.BROADCAST_COLUMN_BODY_TITLE);
				jContent = jsonObj.getString(SocketConsts.BROADCAST_COLUMN_BODY_CONTENT);
				jType = jsonObj.getInteger("welinkPushType");
			}

			// The null check comes first because getInteger returns null when "welinkPushType" is
			// absent, and comparing a null Integer with 1 would throw on unboxing.
			if (jType != null && jType == 1) {
				try {
					StorageShared.getInstance(context).putString("routePath", "grabList");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
			nb.setSmallIcon(R.drawable.ic_launcher);
			nb.setContentTitle(jTitle);
			nb.setContentText(jContent);
			nb.setTicker(jContent);

			nb.setAutoCancel(true);
			nb.setWhen(System.currentTimeMillis());
			nb.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
			nb.setOngoing(false);
			Intent stackIntent = new Intent(context, MainActivity.class);
			stackIntent.putExtra("fromNotification", true);
			// The raw body, possibly null, goes to MainActivity so it can read the message again
			// when the notification is tapped.
			stackIntent.putExtra(SocketConsts.BROADCAST_COLUMN_BODY, body);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addParentStack(MainActivity.class);
			stackBuilder.addNextIntent(stackIntent);

			// With request code 0 and FLAG_UPDATE_CURRENT, each new notification rewrites the
			// extras of the one shared PendingIntent.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			nb.setContentIntent(resultPendingIntent);

			// The fixed id 1 makes each push replace the previous notification instead of
			// stacking; clearPushNotifications cancels this id.
			nm.notify(1, nb.build());
		}

		// This runs even when no notification was posted.
		MainApplication.pushSetIconNum(context);
	}

}
