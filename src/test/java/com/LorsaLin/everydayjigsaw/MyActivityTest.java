/*
 * Checks the host services MyActivity gives the native game. These are launch state and
 * full-screen flags, lifecycle and back-key calls to native code, sound playback by index, and
 * screen metrics. They also include analytics events and crash reports as logged under the
 * Firebase tags, toasts, moving to the background, finishing, and the store page and share
 * intents. Analytics lines are read as an event name followed by space-separated name=value
 * parameters.
 */
package com.LorsaLin.everydayjigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class MyActivityTest extends AppTestBase {

    @Test
    public void launcherIntentStartsMyActivityResumedAndFullscreen() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The manifest's launcher entry resolves to MyActivity.
        assertEquals(MyActivity.class.getName(), launcher.getComponent().getClassName());

        ActivityController<MyActivity> controller = launch();

        // getInstance returns the activity that is currently running.
        assertSame(controller.get(), MyActivity.getInstance());
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN,
                controller.get().getWindow().getDecorView().getSystemUiVisibility());
        assertEquals("2.3.710", MyActivity.GetVersionString());
    }

    @Test
    public void pauseAndTheBackKeyNotifyNative() {
        ActivityController<MyActivity> controller = launch();

        controller.pause();
        boolean consumed = controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertTrue(consumed);
        // Native code hears of the pause first, then of the back key; the key is consumed and the
        // activity keeps running.
        assertEquals("[pause:, backPressed:]", nativeCalls.toString());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void playSoundPlaysTheRawSoundOfItsIndex() {
        MyActivity activity = launch().get();
        // The array order is the index mapping: 0 is pieces_joint, 1 puzzle_finished, 2
        // button_click and 3 shoot.
        int[] sounds = { R.raw.pieces_joint, R.raw.puzzle_finished, R.raw.button_click, R.raw.shoot };
        for (int index = 0; index < sounds.length; index++) {
            // Robolectric's media player needs media info registered for a data source before it
            // can play it; the Uri is built from the package and the raw resource id.
            DataSource source = DataSource.toDataSource(context, Uri.parse("android.resource://com.LorsaLin.everydayjigsaw/" + sounds[index]));
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(100, 0));

            MyActivity.PlaySound(index);

            // The player field is read again after each call, since it may hold a different player
            // each time.
            ShadowMediaPlayer player = shadowOf(ReflectionHelpers.<android.media.MediaPlayer>getField(activity, "m_mediaPlayer"));
            assertEquals(source, player.getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void screenMetricsComeFromTheDisplay() {
        MyActivity activity = launch().get();
        ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        display.setRealWidth(1080);
        display.setRealHeight(1920);
        display.setXdpi(440);
        display.setYdpi(400);

        assertEquals(2.0f, MyActivity.GetDevicePixelRatio(), 0);
        // Width 1080 / 440 is about 2.45 inches and height 1920 / 400 is 4.8 inches, so the
        // diagonal is about 5.39 inches.
        assertEquals(Math.hypot(1080 / 440.0, 1920 / 400.0), MyActivity.GetScreenSize(), 1e-9);
        assertEquals(96, MyActivity.getNavigationBarHeight());
    }

    /**
     * Finds the first FirebaseAnalytics line for the event and checks that each expected
     * name=value is a whole word on it. The word count must match the number of parameters, so no
     * extra parameter is allowed. It fails if no line starts with the event.
     */
    private static void assertEvent(String event, String... parameters) {
        for (String line : logged("FirebaseAnalytics").split("\n")) {
            if (line.startsWith(event + " ") || line.equals(event)) {
                for (String parameter : parameters) {
                    // Padding both ends with spaces keeps "pieces=12" from matching inside
                    // "pieces=120".
                    assertTrue(line + " lacks " + parameter, (line + " ").contains(" " + parameter + " "));
                }
                assertEquals(line, parameters.length, line.split(" ").length - 1);
                return;
            }
        }
        throw new AssertionError(event + " not logged");
    }

    @Test
    public void levelStartIsLoggedWithItsParametersOnAPhone() {
        launch();

        // The arguments map in order to puzzle id, level name, subscription, pieces, shape and
        // curve.
        MyActivity.AnalyticsReportLevelStart("p7", "Lake", true, 120, 2, 1);

        String hour = "hour_of_day=" + java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        assertEvent("level_start", "device=phone", "puzzle_id=p7", "level_name=Lake", "subscription=true", "pieces=120", "shape=2", "curve=1", hour);
    }

    @Test
    @Config(qualifiers = "large")
    public void levelEndIsLoggedWithItsParametersOnATablet() {
        launch();

        MyActivity.AnalyticsReportLevelEnd("p7", "Lake", false, 120, 2, 1, "classic", 95, true, 3);

        String hour = "hour_of_day=" + java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        assertEvent("level_end", "device=tablet", "puzzle_id=p7", "level_name=Lake", "subscription=false", "pieces=120", "shape=2", "curve=1",
                "game_mode=classic", "time_spent=95", "transparent_usage=true", "hint_usage=3", hour);
    }

    @Test
    public void customEventsCarryTheirOneParameterOrNone() {
        launch();

        MyActivity.AnalyticsCustomEvent("hint_used", "level", "4");
        // An empty parameter name drops the parameter, so its value is never logged.
        MyActivity.AnalyticsCustomEvent("menu_opened", "", "ignored");

        assertEvent("hint_used", "level=4");
        assertEvent("menu_opened");
    }

    @Test
    public void crashReportingGetsMessagesExceptionsAndKeys() {
        launch();
        // The log is cleared again so the messages from launch are excluded from the exact
        // comparisons below.
        org.robolectric.shadows.ShadowLog.clear();
        Exception exception = new IllegalArgumentException("bad");

        MyActivity.LogMessage("hello");
        MyActivity.LogError("oops");
        MyActivity.LogException(exception);
        MyActivity.CrashlyticsPutKey("s", "text");
        MyActivity.CrashlyticsPutKey("b", true);
        MyActivity.CrashlyticsPutKey("d", 1.5);
        MyActivity.CrashlyticsPutKey("f", 2.5f);
        MyActivity.CrashlyticsPutKey("i", 7);

        assertEquals("hello\noops\nexception\n", logged(MyActivity.LOG_TAG));
        // Crashlytics receives the tag-prefixed message, the error with E/ and the tag, the
        // exception, and each key as name=value; LOG_TAG receives only the message, the error and
        // the exception.
        assertEquals(MyActivity.LOG_TAG + " hello\nE/" + MyActivity.LOG_TAG + " oops\nexception\ns=text\nb=true\nd=1.5\nf=2.5\ni=7\n", logged("FirebaseCrashlytics"));
        // The third Crashlytics entry holds the exception object itself.
        assertSame(exception, org.robolectric.shadows.ShadowLog.getLogsForTag("FirebaseCrashlytics").get(2).throwable);
        RuntimeException crash = assertThrows(RuntimeException.class, MyActivity::MakeCrash);
        assertEquals("Test Crash", crash.getMessage());
    }

    @Test
    public void toastsFinishAndBackground() {
        MyActivity activity = launch().get();

        MyActivity.showToastMessage("short one", false);
        // A false flag gives a short toast and true gives a long one.
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        MyActivity.showToastMessage("long one", true);
        assertEquals("long one", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        MyActivity.moveActivityToBackground();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        MyActivity.finishApplication();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storePageAndShareLinkStartTheirActivities() {
        MyActivity activity = launch().get();

        assertTrue(MyActivity.showApplicationPage());
        assertEquals(Uri.parse("market://details?id=com.LorsaLin.everydayjigsaw"), shadowOf(activity).getNextStartedActivity().getData());

        // shareGooglePlayStoreLink is private, so it is called by reflection.
        ReflectionHelpers.callStaticMethod(MyActivity.class, "shareGooglePlayStoreLink");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("https://play.google.com/store/apps/details?id=com.LorsaLin.everydayjigsaw", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEvent("share_google_play_store_link");

        shadowOf((Application) context).checkActivities(true);
        // When no activity handles the market Uri, showApplicationPage returns false and does not
        // throw.
        assertFalse(MyActivity.showApplicationPage());
    }
}
