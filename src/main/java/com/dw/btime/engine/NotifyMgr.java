/*
 * Posts the app's status-bar notifications for upload failures and for vaccine, birthday, activity
 * and growth reminders; tapping any of them opens the app's launch activity. Each is built by
 * buildNotification, and the vaccine, activity and growth ones are first gated by switches in
 * BTEngine's Config. Notifications are keyed by a tag, either none or the package name from
 * getNotiTag, plus an id, and the cancelAll methods remove them by those same keys. The show and
 * cancel methods that do work catch and drop every exception.
 */
package com.dw.btime.engine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dw.btime.tv.R;

public class NotifyMgr {
	private static final String CHANNEL_ID = "btime_prompt";

	public NotifyMgr(Context context) {
	}
	
	public void showNotification(Context context, int type, String message) {
		
	}
	
	public void showNewsNotification(Context context, int type, String message) {
		
	}
	
	/**
	 * An upload failure, posted without a tag so that cancelAll(context, id) removes it; tapping it
	 * opens the app.
	 */
	public void showUploadFailNotification(Context context, int type, String message) {
		try {
			showPrompt(context, null, type, message);
		} catch (Exception e) {
		}
	}
	
	/**
	 * A vaccine reminder, posted only when the vaccine switch is on; tapping it opens the app.
	 */
	public void showVaccPrompt(Context context, int type, String message, long time, long vid, boolean reset) {
		try {
			if (!BTEngine.singleton().getConfig().isNofiVaccOn())
				return;
			showPrompt(context, getNotiTag(context), type, message);
		} catch (Exception e) {
		}
	}
	
	/**
	 * A birthday reminder; tapping it opens the app.
	 */
	public void showBirthPrompt(Context context, int type, String message) {
		try {
			showPrompt(context, getNotiTag(context), type, message);
		} catch (Exception e) {
		}
	}

	/**
	 * id serves as both the notification id and the PendingIntent request code. Giving the Intent
	 * a fresh action, the current time in milliseconds, makes it differ from earlier ones, so no
	 * earlier PendingIntent is matched and reused.
	 */
	private void showPrompt(Context context, String tag, int id, String message) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Without a launcher activity an empty Intent is used, so posting still goes ahead.
		if (intent == null) {
			intent = new Intent();
		}
		intent.setAction(String.valueOf(System.currentTimeMillis()));
		// FLAG_IMMUTABLE is needed because Android 12 and later reject a PendingIntent that states
		// no mutability.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = buildNotification(context, R.drawable.ic_launcher, message, contentIntent);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			// Posting again with the same tag and id replaces the earlier notification rather than
			// adding another.
			manager.notify(tag, id, notification);
		}
	}

	/**
	 * An auto-cancelling notification with the app's name as its title, on the app's channel.
	 */
	private static Notification buildNotification(Context context, int icon, String message, PendingIntent contentIntent) {
		Notification.Builder builder;
		// Channels exist only from API 26. Creating the channel on every build is allowed; for an
		// existing channel the call does not change its importance.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager != null) {
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						context.getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			}
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		return builder.setSmallIcon(icon)
				.setContentTitle(context.getResources().getString(R.string.app_name))
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
	}

	/**
	 * Builds the same notification as showPrompt apart from the icon, and posts it only when the
	 * activity switch is on.
	 */
	public void showAddActiPrompt(Context context, int id, String message) {
		try {
			if (!BTEngine.singleton().getConfig().isNofiActiOn())
				return;
			// Below API 14 a different small icon is used.
			int realiId = R.drawable.ic_launcher;
			if(Build.VERSION.SDK_INT < 14){
				realiId = R.drawable.ic_state_notification;
			}
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			if (intent == null) {
				intent = new Intent();
			}
			intent.setAction(String.valueOf(System.currentTimeMillis()));
			PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			Notification notification = buildNotification(context, realiId, message, contentIntent);
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager != null){
					manager.notify(getNotiTag(context), id, notification);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Same steps as showAddActiPrompt, but gated by the growth switch.
	 */
	public void showAddGrowthPrompt(Context context, int id, String message) {
		try {
			if (!BTEngine.singleton().getConfig().isNofiGrowthOn())
				return;
			int realiId = R.drawable.ic_launcher;
			if(Build.VERSION.SDK_INT < 14){
				realiId = R.drawable.ic_state_notification;
			}
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			if (intent == null) {
				intent = new Intent();
			}
			intent.setAction(String.valueOf(System.currentTimeMillis()));
			PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			Notification notification = buildNotification(context, realiId, message, contentIntent);
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager != null){
					manager.notify(getNotiTag(context), id, notification);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Clears the tagless id 1001 and the package-tagged ids 10001, 10002, 10000 and 0;
	 * notifications under any other id stay.
	 */
	public void cancelAll(Context context) {
		try {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager != null){
				manager.cancel(1001);
				manager.cancel(getNotiTag(context), 10001);  
				manager.cancel(getNotiTag(context), 10002);  
				manager.cancel(getNotiTag(context), 10000);  
				manager.cancel(getNotiTag(context), 0);  
			}
		} catch (Exception e) { 
		}
	}

	/**
	 * cancel(id) matches only notifications posted without a tag, so a tagged reminder with the
	 * same id stays.
	 */
	public void cancelAll(Context context, int id) {
		try {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager != null){
				manager.cancel(id);  
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * All tagged notifications share the package name as tag, so among them only the id tells one
	 * from another.
	 */
	public static String getNotiTag(Context context){
		String tag = "";
		tag = context.getPackageName();
		return tag;
	}
}
