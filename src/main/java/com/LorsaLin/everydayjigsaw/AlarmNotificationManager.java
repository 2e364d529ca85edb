package com.LorsaLin.everydayjigsaw;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Calendar;

/**
 * Receives the weekly alarm broadcast, arms the alarm again if needed, and posts a notification
 * that opens MyActivity with the free puzzle extra set to 1.
 */
public class AlarmNotificationManager extends BroadcastReceiver {

	// Define the Notification Action for Alarm
	private final static String ACTION_LORSALIN_FRIDAY_FREE_PUZZLE_ALARM_RECEIVER = "com.lorsalin.everydayjigsaw.friday_free_puzzle_alarm_receiver";

	// Define the Intent Extra for Free Puzzle Alarm set
	public final static String START_FRIDAY_FREE_PUZZLE_INTENT_EXTRA = "com.LorsaLin.everydayjigsaw.startFridayFreePuzzle";

	// Define notification channel id
	private final static String FRIDAY_FREE_PUZZLE_NOTIFICATION_CHANNEL_ID = "Lorsalin Everyday Jigsaw Notification Channel ID";

	// Define default notification hour to 20:00
	private final static int DEFAULT_NOTIFICATION_HOUR = 20;
	private final static int DEFAULT_NOTIFICATION_MINUTES = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		// A new alarm has just triggered. Setup next weekly alarm.
		setupAlarm(context);

		// First step is to make activity and attach in to the status notification
		Intent notificationIntent = new Intent(context, MyActivity.class);

		// Define the extra which shall be handled in the main activity
		notificationIntent.putExtra(START_FRIDAY_FREE_PUZZLE_INTENT_EXTRA, 1);

		// Prepare pending intent
		int pending_flags = PendingIntent.FLAG_ONE_SHOT;
		// FLAG_IMMUTABLE exists only from API 23. Newer Android versions reject pending intents
		// that declare neither mutable nor immutable.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			pending_flags |= PendingIntent.FLAG_IMMUTABLE;
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, pending_flags);

		// Prepare notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context,FRIDAY_FREE_PUZZLE_NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_notification)
				.setColor(context.getResources().getColor(R.color.splash_background_color))
				.setContentTitle(context.getString(R.string.friday_free_puzzle_notification_title))
				.setContentText(context.getString(R.string.friday_free_puzzle_notification_content))
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setDefaults(NotificationCompat.DEFAULT_ALL)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);

		// Show new notification
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		// A fixed id means a new notification replaces an unread earlier one instead of stacking.
		notificationManager.notify(260177, builder.build());
	}

	/**
	 * Arms a weekly repeating alarm for Friday at 20:00 local time, unless a pending intent for
	 * the alarm already exists.
	 */
	public static void setupAlarm(Context context)
	{
		if(MyActivity.getInstance()!=null)
			MyActivity.LogMessage("AlarmNotificationManager.setupAlarm");

		// Define the same intent, which we used earlier for the notification
		Intent notificationIntent = new Intent(context, AlarmNotificationManager.class);
		// The action, component and request code 0 must match in both getBroadcast calls, or the
		// existence check below never finds the armed alarm.
		notificationIntent.setAction(ACTION_LORSALIN_FRIDAY_FREE_PUZZLE_ALARM_RECEIVER);

		// Check if alarm has been already setup
		int pending_flags = PendingIntent.FLAG_NO_CREATE;
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			pending_flags |= PendingIntent.FLAG_IMMUTABLE;
		// FLAG_NO_CREATE returns null instead of creating, so a non-null result means the alarm is
		// already registered.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, notificationIntent, pending_flags);
		boolean alarmUp = (pending != null);
		if(MyActivity.getInstance()!=null)
		{
			MyActivity.LogMessage("AlarmNotificationManager.setupAlarm alarmUp = " + alarmUp );
		}

		// Enough to check
		if(alarmUp)
			return;

		// Define new pending intent, which we used for the notification, earlier
		pending_flags = 0;
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			pending_flags |= PendingIntent.FLAG_IMMUTABLE;

		pending = PendingIntent.getBroadcast(context, 0, notificationIntent, pending_flags);

		// Calculate when the next alarm shall be triggered
		Calendar today = Calendar.getInstance();
		if(MyActivity.getInstance()!=null)
			MyActivity.LogMessage("AlarmNotificationManager.setupAlarm today is " + today.getTime() );

		// Current alarm supposed to be on the next Friday and defined as shift of the current day
		Calendar curAlarm = Calendar.getInstance();
		curAlarm.set(Calendar.HOUR_OF_DAY,DEFAULT_NOTIFICATION_HOUR);
		curAlarm.set(Calendar.MINUTE,DEFAULT_NOTIFICATION_MINUTES);
		curAlarm.set(Calendar.SECOND,0);
		curAlarm.set(Calendar.MILLISECOND,0);
		int today_day = today.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so Friday is 6. Wednesday (4) gives +2
		// days; Saturday (7) gives -1, which is wrapped to 6 days ahead.
		int alarmDateShift = Calendar.FRIDAY - today_day;
		if( alarmDateShift > 0 )
		{
			curAlarm.add(Calendar.DAY_OF_YEAR, alarmDateShift );
		}
		else if ( alarmDateShift < 0 )
		{
			curAlarm.add(Calendar.DAY_OF_YEAR, 7 + alarmDateShift );
		}
		else // Today is the alarm day
		{
			// On Friday the alarm stays on today's date unless the notification time has passed.
			if(!curAlarm.after(today))
				curAlarm.add(Calendar.DAY_OF_YEAR, 7 );
		}

		// Setup repeated alarm with one week repeat
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device. The interval repeats the alarm
		// every 7 days.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, curAlarm.getTimeInMillis(),
						AlarmManager.INTERVAL_DAY*7, pending );
		if(MyActivity.getInstance()!=null)
			MyActivity.LogMessage("AlarmNotificationManager.setupAlarm alarm settled to " + curAlarm.getTime() );
	}

	/**
	 * Notification channels exist only from API 26, and nothing happens when no activity instance
	 * is alive. The id must match the one given to the builder in onReceive.
	 */
	public static void createNotificationChannel()
	{
		MyActivity activity = MyActivity.getInstance();
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity != null) {

			// Supply strings
			CharSequence name = activity.getString(R.string.friday_free_puzzle_notification_channel_name);
			String description = activity.getString(R.string.friday_free_puzzle_notification_channel_description);

			// Prepare channel
			NotificationChannel channel = new NotificationChannel(FRIDAY_FREE_PUZZLE_NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(description);
			channel.setShowBadge(true);

			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}
}
