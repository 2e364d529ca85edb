/*
 * Covers the weekly Friday free puzzle. AlarmNotificationManager arms one repeating wake-up alarm,
 * and a boot-completed broadcast arms it again. When the alarm fires it posts a notification whose
 * tap reopens MyActivity with the extra set, and resuming with that extra makes one
 * startFridayFreePuzzle call, or leaves the start pending while native code is missing.
 * Notifications are also tied to the POST_NOTIFICATIONS request made by
 * postCreateWindowInitialization: a grant creates the channel and arms the alarm, and a denied or
 * empty answer does neither.
 */
package com.LorsaLin.everydayjigsaw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.Calendar;
import java.util.List;

public class FridayFreePuzzleTest extends AppTestBase {
    private static final String EXTRA = AlarmNotificationManager.START_FRIDAY_FREE_PUZZLE_INTENT_EXTRA;

    private ShadowAlarmManager alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class));
    }

    /**
     * Asserts that exactly one alarm exists, of type RTC_WAKEUP, repeating every 7 days, first due
     * later than now but within a week, on a Friday at 20:00:00 local time.
     */
    private void assertOneWeeklyFridayAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        long now = System.currentTimeMillis();
        // The upper bound of now plus 7 days means that once this week's Friday evening has
        // passed, the alarm must fall in the next week and not any later.
        assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + 7 * AlarmManager.INTERVAL_DAY);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(Calendar.FRIDAY, at.get(Calendar.DAY_OF_WEEK));
        // Counts seconds since midnight: 20 * 3600 = 72000, which is exactly 20:00:00.
        assertEquals(20 * 3600, at.get(Calendar.HOUR_OF_DAY) * 3600 + at.get(Calendar.MINUTE) * 60 + at.get(Calendar.SECOND));
    }

    @Test
    public void setupAlarmArmsOneWeeklyAlarmForTheNextFridayEvening() {
        AlarmNotificationManager.setupAlarm(context);
        // Called twice so the count of one shows that a repeat call replaces the alarm instead of
        // adding another.
        AlarmNotificationManager.setupAlarm(context);

        assertOneWeeklyFridayAlarm();
    }

    @Test
    public void bootCompletedArmsTheAlarmAgain() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to its receiver before the check runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertOneWeeklyFridayAlarm();
    }

    @Test
    public void theAlarmPostsTheNotificationThatOpensTheFreePuzzle() {
        launch();
        // The channel is created first so the posted notification has a channel to name.
        AlarmNotificationManager.createNotificationChannel();
        AlarmNotificationManager.setupAlarm(context);

        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();

        // Looks the notification up by the id it is posted under.
        Notification notification = notifications().getNotification(260177);
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertEquals(context.getColor(R.color.splash_background_color), notification.color);
        assertEquals(context.getString(R.string.friday_free_puzzle_notification_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(context.getString(R.string.friday_free_puzzle_notification_content), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(notifications().getNotificationChannels().get(0).getId(), notification.getChannelId());
        ShadowPendingIntent content = shadowOf(notification.contentIntent);
        assertTrue(content.isActivityIntent());
        assertEquals(MyActivity.class.getName(), content.getSavedIntent().getComponent().getClassName());
        // The tap intent carries the extra with value 1, which the resume path reads.
        assertEquals(1, content.getSavedIntent().getIntExtra(EXTRA, 0));
        // Firing the alarm leaves the repeating alarm scheduled.
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void resumingWithTheExtraStartsTheFreePuzzleOnce() {
        ActivityController<MyActivity> controller = launch();
        nativeCalls.clear();

        // Delivers the new intent, then pauses and resumes so the resume path reads the extra.
        controller.newIntent(new Intent(context, MyActivity.class).putExtra(EXTRA, 1)).pause().resume();

        assertTrue(nativeCalls.contains("startFridayFreePuzzle:"));
        // The pending start is cleared once it runs, so the second resume below makes no call.
        assertFalse(MyActivity.needStartFridayFreePuzzle());
        // The resume from the notification is reported together with the hour of day.
        assertTrue(logged("FirebaseAnalytics").contains("resumeFromNotification hour_of_day="));
        nativeCalls.clear();
        controller.pause().resume();
        assertFalse(nativeCalls.contains("startFridayFreePuzzle:"));
    }

    @Test
    public void withoutNativeTheFreePuzzleWaitsForNative() {
        ShadowStaticCallProxy.nativeMissing = true;

        // Built here instead of with launch() so the very first intent already carries the extra.
        org.robolectric.Robolectric.buildActivity(MyActivity.class, new Intent(context, MyActivity.class).putExtra(EXTRA, 1)).setup();

        assertTrue(MyActivity.needStartFridayFreePuzzle());
    }

    /**
     * Runs the post-create step, which sets user landscape orientation and requests
     * POST_NOTIFICATIONS, and returns that request so the test can answer it.
     */
    private ShadowActivity.PermissionsRequest postCreateWindowInitialization(MyActivity activity) {
        MyActivity.postCreateWindowInitialization();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, request.requestedPermissions);
        return request;
    }

    @Test
    public void grantedNotificationsCreateTheChannelAndArmTheAlarm() {
        MyActivity activity = launch().get();
        ShadowActivity.PermissionsRequest request = postCreateWindowInitialization(activity);
        // Nothing is set up until the permission answer arrives.
        assertTrue(notifications().getNotificationChannels().isEmpty());

        // The permission is granted on the application as well, so any permission check made while
        // the answer is handled agrees with it.
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });

        assertEquals(1, notifications().getNotificationChannels().size());
        assertOneWeeklyFridayAlarm();
    }

    @Test
    public void deniedOrEmptyNotificationAnswersSetUpNothing() {
        MyActivity activity = launch().get();
        ShadowActivity.PermissionsRequest request = postCreateWindowInitialization(activity);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        // An empty result array is handled like a denial.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);

        assertTrue(notifications().getNotificationChannels().isEmpty());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
