/*
 * Turns each incoming push message into a system notification and increments the app icon badge.
 * onHandleIntent runs on the IntentService worker thread, logs the extras and hands the intent to
 * sendNotification. Only after that does it release the wake lock held by GcmBroadcastReceiver, so
 * the device stays awake until the notification is posted. sendNotification reads the title and
 * description extras, makes a tap open LoginActivity, and keeps the badge total in AppPreference.
 */
package com.meltador.app.globals;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.meltador.app.R;
import com.meltador.app.activities.LoginActivity;
import com.meltador.app.preferences.AppPreference;
import com.meltador.app.utils.NotificationID;
import com.meltador.app.utils.Utils;

/**
 * <p> This {@code IntentService} does the actual handling of the GCM message
 * and posts it as a notification.
 * </p>
 *
 */
public class GcmIntentService extends IntentService {
	public static int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	private static final String TAG = "GcmIntentService";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(this.getClass().getName(), "onHandleIntent:" + intent); 

				
		// The intent must carry extras, because this line and sendNotification both dereference
		// getExtras() without a check.
		Log.e(TAG, "PUSH ARRIVED: data=" + intent.getExtras().toString());

		sendNotification(intent);

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(Intent intent) {

		Bundle data = intent.getExtras();
		
		// A missing key gives null, and the notification then shows no title or no text.
		String strTitle = data.getString("title");
		String strDescription = data.getString("description");

		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent mainIntent = new Intent(this, LoginActivity.class);
		
		// The whole push bundle goes to LoginActivity under push_data, so that activity can use
		// fields other than title and description.
		mainIntent.putExtra("push_data", intent.getExtras());
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		
		int nNotificationID = NotificationID.getID();
		Log.i(TAG, "NotificationId: " + nNotificationID);
		
		// Passing the per-notification ID as the request code keeps each PendingIntent distinct.
		// With a shared code and flags 0, a later push would reuse an earlier PendingIntent along
		// with its older extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, nNotificationID, mainIntent, 0);		

		int defaults = Notification.DEFAULT_SOUND
				| Notification.DEFAULT_VIBRATE;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this)
				.setTicker(strTitle)
				.setSmallIcon(R.mipmap.ic_noti_icon)
				.setContentTitle(
						strTitle)
				.setAutoCancel(true)
				.setDefaults(defaults)
				.setContentText(
						strDescription);				

		builder.setContentIntent(contentIntent);	
		
		mNotificationManager.notify(nNotificationID, builder.build());

		// The count is read, incremented and written back, then read again so the icon shows the
		// stored value.
		int nBadgeCount = AppPreference.getBadgeCount(this);
		AppPreference.setBadgeCount(this, nBadgeCount + 1);
	
		Utils.setBadgeToAppIcon(this, AppPreference.getBadgeCount(this));
		
	}
}
