/*
 * Hosts a Qt-based jigsaw game on Android and bridges it to platform services: logging to logcat
 * and Crashlytics, Firebase Analytics events, sound playback, permissions, the image picker,
 * notifications, store links and a native feedback panel. Static methods reach the live activity
 * through m_instance, which onCreate sets, so they depend on onCreate having run first. Results go
 * back to the game through StaticCallProxy, and each such call swallows UnsatisfiedLinkError so a
 * missing native side does not crash the Java side. Picking an image runs from PickImage through a
 * permission request, the system picker and onActivityResult to a background copy that reports a
 * file path, "" or "cancel". Posting notifications on API 33 and later waits for a runtime grant
 * before the channel and alarm are set up.
 */
package com.LorsaLin.everydayjigsaw;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * Implements View.OnClickListener so that the feedback panel's send and cancel buttons can use the
 * activity itself as their listener.
 */
public class MyActivity extends org.qtproject.qt5.android.bindings.QtActivity implements View.OnClickListener
{
	private final static int PERMISSION_REQUEST_CODE_NOTIFICATIONS = 1;

	/**
	 * Serves both as the logcat tag and as the prefix of every line appended to the Crashlytics
	 * log.
	 */
	public static String LOG_TAG = "com.LorsaLin.everydayjigsaw";

	private static FirebaseAnalytics m_firebaseAnalytics = null;

	private static MyActivity m_instance = null;

	/**
	 * Writes a debug line to logcat and appends the same text to the Crashlytics log. The
	 * IllegalStateException that FirebaseCrashlytics.getInstance can raise is swallowed, so the
	 * logcat line is still written and the caller never sees the failure.
	 */
	public static void LogMessage(String message)
	{
		Log.d(LOG_TAG, message);
		try
		{
			FirebaseCrashlytics.getInstance().log( LOG_TAG + " " + message );
		}
		catch ( java.lang.IllegalStateException ex )
		{
		}
	}

	/**
	 * Works like LogMessage, but logs at error level and adds an "E/" prefix so that errors stand
	 * out among the Crashlytics log lines.
	 */
	public static void LogError(String message)
	{
		Log.e(LOG_TAG, message);
		try
		{
			FirebaseCrashlytics.getInstance().log( "E/" + LOG_TAG + " " + message );
		}
		catch ( java.lang.IllegalStateException ex )
		{
		}

	}

	/**
	 * Sends the stack trace to logcat and records the exception in Crashlytics as a non-fatal
	 * report.
	 */
	public static void LogException(Exception ex)
	{
		Log.e(LOG_TAG, "exception", ex);
		try
		{
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
		catch ( java.lang.IllegalStateException exc )
		{
		}
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static MyActivity getInstance()
	{
		return m_instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set before any other work, so that static helpers invoked later from the game reach this
		// activity.
		m_instance = this;

		m_firebaseAnalytics = FirebaseAnalytics.getInstance(this);

		LogMessage("MyActivity onCreate");

		// Version, code and package name are read from the installed package. If the lookup fails,
		// the fields keep their defaults of "", 0 and "", and the store links built later from
		// m_packageName end with an empty id.
		try
		{
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			m_versionName = packageInfo.versionName;
			m_versionCode = packageInfo.versionCode;
			m_packageName = packageInfo.packageName;
			LogMessage("MyActivity.onCreate versionName = " + m_versionName);
			LogMessage("MyActivity.onCreate versionCode = " + m_versionCode);
			LogMessage("MyActivity.onCreate packageName = " + m_packageName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			LogException(e);
		}

		m_needStartFridayFreePuzzle = false;

		// One player is reused for every sound by PlaySound and is released in onDestroy.
		m_mediaPlayer = new MediaPlayer();
		m_mediaPlayer.setLooping(false);

		// The billing manager lives as long as the activity and is destroyed in onDestroy.
		m_billingManager = new BillingManager();
	}


	/**
	 * Static, so that needStartFridayFreePuzzle can report it without an instance. It is set from
	 * the launching intent on each resume.
	 */
	static private boolean m_needStartFridayFreePuzzle = false;

	@Override
	public void onResume()
	{
		super.onResume();

		LogMessage("MyActivity.onResume");

		setFullScreen();

		// Recomputed on every resume, so a true value left from an earlier intent cannot carry
		// over.
		m_needStartFridayFreePuzzle = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			Bundle bundle = getIntent().getExtras();
			if (bundle != null)
			{
				// getInt yields 0 when the extra is absent, which maps to false. The extra is then
				// removed, so the same intent does not start the puzzle again on the next resume.
				m_needStartFridayFreePuzzle = bundle.getInt(AlarmNotificationManager.START_FRIDAY_FREE_PUZZLE_INTENT_EXTRA) != 0;
				intent.removeExtra(AlarmNotificationManager.START_FRIDAY_FREE_PUZZLE_INTENT_EXTRA);
				if ( m_needStartFridayFreePuzzle )
				{
					LogMessage( "MyActivity.onResume: bundle.getInt('com.LorsaLin.everydayjigsaw.startFridayFreePuzzle') != 0" );

					Calendar cur_cal = Calendar.getInstance();
					// Records the local hour, 0 to 23, at which the user came back from the
					// notification.
					AnalyticsCustomEvent( "resumeFromNotification", "hour_of_day", String.valueOf( cur_cal.get( Calendar.HOUR_OF_DAY ) ) );
				}
			}
		}

		LogMessage("MyActivity.onResume m_needStartFridayFreePuzzle = " + String.valueOf(m_needStartFridayFreePuzzle));
		if (m_needStartFridayFreePuzzle)
		{
			try
			{
				LogMessage( "MyActivity.onResume CallProxy.callStartFridayFreePuzzleNotification()" );
				// The flag is cleared only if the native call succeeds. After an
				// UnsatisfiedLinkError it stays true, and needStartFridayFreePuzzle can still
				// report the request later.
				StaticCallProxy.callStartFridayFreePuzzleNotification();
				m_needStartFridayFreePuzzle = false;
			}
			catch ( java.lang.UnsatisfiedLinkError ex )
			{
			}
		}
	}

	@Override
	public void onPause()
	{
		LogMessage("MyActivity.onPause");

		try
		{
			// Notifies the game before super.onPause, while the activity is still in its resumed
			// state.
			StaticCallProxy.callOnPauseNotification();
		}
		catch ( java.lang.UnsatisfiedLinkError ex )
		{
		}

		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// Releases the billing connection and the media player before the Qt base class tears
		// down.
		if ( m_billingManager != null )
		{
			m_billingManager.destroy();
		}

		if ( m_mediaPlayer != null )
		{
			m_mediaPlayer.release();
		}

		super.onDestroy();
	}


	/**
	 * Immersive mode is applied again every time the window regains focus, in addition to
	 * onResume.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			setFullScreen();
		}
	}

	/**
	 * Replaces the stored intent, so that getIntent in the onResume that follows sees the extras
	 * of the newest notification rather than those of the original launch.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		LogMessage("MyActivity.onNewIntent");
		if (intent != null)
		{
			setIntent(intent);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is always consumed by returning true, so Android never finishes the activity on its
		// own; the game decides what back does.
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			LogMessage( "MyActivity.onKeyDown keyCode == KeyEvent.KEYCODE_BACK" );
			try
			{
				StaticCallProxy.callBackPressedNotification();
			}
			catch ( java.lang.UnsatisfiedLinkError ex )
			{
			}

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view)
	{
		// Both buttons read the current text, so the game also receives the draft when the user
		// cancels.
		switch (view.getId())
		{
		case R.id.feedback_panel_view_send_button:
			LogMessage("MyActivity.onClick(R.id.feedback_panel_view_send_button)");
			{
				String txt = getFeedbackMessage();
				try
				{
					StaticCallProxy.callFeedbackSendNotification(txt);
				}
				catch ( java.lang.UnsatisfiedLinkError ex )
				{
				}
			}
			break;

		case R.id.feedback_panel_view_cancel_button:
			LogMessage("MyActivity.onClick(R.id.feedback_panel_view_cancel_button)");
			{
				String txt = getFeedbackMessage();
				try
				{
					StaticCallProxy.callFeedbackCancelNotification(txt);
				}
				catch ( java.lang.UnsatisfiedLinkError ex )
				{
				}
			}
			break;
		}
	}

	/**
	 * On API 33 and later without the grant, asks for POST_NOTIFICATIONS and returns;
	 * onRequestPermissionsResult calls back here once the grant arrives. Otherwise, including
	 * every earlier API level, it creates the channel and sets up the alarm right away.
	 */
	private void createNotificationChannel()
	{
		LogMessage( "MyActivity.createNotificationChannel()" );

		// Since API 33 posting notifications requires a runtime permission
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
		{
			if ( ContextCompat.checkSelfPermission( this, Manifest.permission.POST_NOTIFICATIONS ) != PackageManager.PERMISSION_GRANTED )
			{
				LogMessage( "MyActivity.createNotificationChannel() ContextCompat.checkSelfPermission() != PackageManager.PERMISSION_GRANTED" );

				ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.POST_NOTIFICATIONS }, MY_NOTIFICATIONS_PERMISSION_REQUEST );
				return;
			}
			else
			{
				LogMessage( "MyActivity.createNotificationChannel() ContextCompat.checkSelfPermission() == PackageManager.PERMISSION_GRANTED" );
			}
		}

		AlarmNotificationManager.createNotificationChannel();
		AlarmNotificationManager.setupAlarm( this );
	}

	/**
	 * Request code of the image picker, distinct from the permission request codes 1003 to 1005
	 * further down.
	 */
	private static final int CREATE_PUZZLE_IMAGE_PICK = 1002;

	/**
	 * Directory prefix for the copied image. "temp" is appended directly, so the prefix needs its
	 * own trailing separator: "/data/x/" gives "/data/x/temp".
	 */
	private static String m_tempFolderRoot;

	/**
	 * May be called from any thread; the permission check and the picker start are posted to the
	 * UI thread. The outcome always comes back through callImagePickedNotification.
	 */
	public static void PickImage( String root )
	{
		m_tempFolderRoot = root;

		LogMessage( "MyActivity.PickImage root = " + root );

		m_instance.runOnUiThread( new Runnable()
		{
			public void run()
			{
				try
				{
					// API 33 and later replaced broad storage reads with the media-specific
					// READ_MEDIA_IMAGES permission.
					String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
					{
						permission = Manifest.permission.READ_MEDIA_IMAGES;
					}

					if ( ContextCompat.checkSelfPermission( MyActivity.m_instance, permission ) != PackageManager.PERMISSION_GRANTED )
					{
						LogMessage( "MyActivity.PickImage We do not have " + permission + " permissions. Let's ask the user" );
						// The picker is not started here. onRequestPermissionsResult starts it
						// once the permission is granted.
						ActivityCompat.requestPermissions( MyActivity.m_instance, new String[] { permission }, MY_EXTERNAL_STORAGE_PERMISSION_REQUEST );
					}
					else
					{
						Intent i = new Intent(Intent.ACTION_PICK);
						i.setType("image/*");
						MyActivity.m_instance.startActivityForResult( i, CREATE_PUZZLE_IMAGE_PICK );
					}
				}
				catch ( java.lang.Exception ex )
				{
					// No picker could be started, for instance none handles the intent.
					callImagePickedNotification( "" );
				}
			}
		});
	}

	/**
	 * Request codes that onRequestPermissionsResult uses to tell apart the answers for storage,
	 * camera and notification permissions.
	 */
	private static final int MY_EXTERNAL_STORAGE_PERMISSION_REQUEST = 1003;
	private static final int MY_CAMERA_PERMISSION_REQUEST = 1004;
	private static final int MY_NOTIFICATIONS_PERMISSION_REQUEST = 1005;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		LogMessage( "MyActivity.onRequestPermissionResult requestCode = " + requestCode );
		switch (requestCode)
		{
			case MY_EXTERNAL_STORAGE_PERMISSION_REQUEST:
			{
				// An empty result array, which Android delivers when the request is interrupted,
				// is treated the same as a denial, and the game receives "".
				if ( grantResults.length > 0 )
				{
					if ( grantResults[0] == PackageManager.PERMISSION_GRANTED )
					{
						LogMessage( "MyActivity.onRequestPermissionResult GRANTED" );

						try
						{
							Intent i = new Intent(Intent.ACTION_PICK);
							i.setType("image/*");
							m_instance.startActivityForResult( i, CREATE_PUZZLE_IMAGE_PICK );
						}
						catch (ActivityNotFoundException anfe)
						{
							LogMessage("MyActivity.onRequestPermissionResult ActivityNotFoundException");
							// No app can handle ACTION_PICK for images, so the game receives the
							// error value "".
							callImagePickedNotification("");
						}
					}
					else
					{
						LogMessage( "MyActivity.onRequestPermissionResult DENIED 1" );
						callImagePickedNotification( "" );
					}
				}
				else
				{
					LogMessage( "MyActivity.onRequestPermissionResult DENIED 2" );
					callImagePickedNotification( "" );
				}
				break;
			}
			case MY_CAMERA_PERMISSION_REQUEST:
			{
				if ( grantResults.length > 0 )
				{
					if ( grantResults[0] == PackageManager.PERMISSION_GRANTED )
					{
						LogMessage( "MyActivity.onRequestPermissionResult GRANTED" );
						callCameraPermissionGrantedNotification( true );
					}
					else
					{
						LogMessage( "MyActivity.onRequestPermissionResult DENIED 1" );
						callCameraPermissionGrantedNotification( false );
					}
				}
				else
				{
					LogMessage( "MyActivity.onRequestPermissionResult DENIED 2" );
					callCameraPermissionGrantedNotification( false );
				}
				break;
			}
			case MY_NOTIFICATIONS_PERMISSION_REQUEST:
			{
				LogMessage( "MyActivity.onRequestPermissionsResult() requestCode = PERMISSION_REQUEST_CODE_NOTIFICATIONS" );
				// Exactly one result is expected. On denial the channel and alarm are not set up,
				// and nothing here asks again.
				if ( grantResults.length == 1 )
				{
					if ( grantResults[0] == PackageManager.PERMISSION_GRANTED )
					{
						LogMessage( "MyActivity.onRequestPermissionsResult() requestCode = PERMISSION_REQUEST_CODE_NOTIFICATIONS, grantResults[0] = PackageManager.PERMISSION_GRANTED" );
						createNotificationChannel();
					}
					else
					{
						LogMessage( "MyActivity.onRequestPermissionsResult() requestCode = PERMISSION_REQUEST_CODE_NOTIFICATIONS, grantResults[0] = PackageManager.PERMISSION_DENIED" );
					}
				}

				break;
			}
		}
	}

	/**
	 * Returns the display density scale, for example 2.0 on an xhdpi screen. It returns 0 when the
	 * lookup throws, for instance while m_instance is still null.
	 */
	public static float GetDevicePixelRatio()
	{
		try
		{
			DisplayMetrics metrix = m_instance.getResources().getDisplayMetrics();
			LogMessage( "MyActivity.GetDevicePixelRatio metrix.density = " + metrix.density );
			return metrix.density;
		}
		catch ( java.lang.Exception ex )
		{
		}

		return 0.0f;
	}

	/**
	 * Returns the physical diagonal in inches from the real pixel size and dpi. For example,
	 * 1080x2340 pixels at 400 dpi gives 2.7 and 5.85 inches, so hypot is about 6.44. It returns 0
	 * on failure.
	 */
	public static double GetScreenSize()
	{
		try
		{
			DisplayMetrics metrix = new DisplayMetrics();
			m_instance.getWindowManager().getDefaultDisplay().getRealMetrics( metrix );
			double width = (double) metrix.widthPixels/metrix.xdpi;
			double height = (double) metrix.heightPixels/metrix.ydpi;
			double screenInches = Math.hypot( width, height );

			LogMessage( "MyActivity.GetScreenSize screenInches = " + screenInches );

			return screenInches;
		}
		catch ( java.lang.Exception ex )
		{
		}

		return 0.0;
	}

	/**
	 * Single path back to the game for picking: a file path on success, "" on error, "cancel" when
	 * the user backs out.
	 */
	public static void callImagePickedNotification( String string )
	{
		LogMessage( "MyActivity.callImagePickedNotification string = " + string );

		try
		{
			StaticCallProxy.callImagePickedNotification(string);
		}
		catch ( java.lang.UnsatisfiedLinkError ex )
		{
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);


		// Any outcome without an image URI, whether a non-OK result, missing data or a null URI,
		// is reported as "cancel".
		if (requestCode == CREATE_PUZZLE_IMAGE_PICK)
		{
			if(resultCode == RESULT_OK)
			{
				if(data != null)
				{
					Uri imageUri = data.getData();
					if(imageUri != null)
					{
						LogMessage("MyActivity.onActivityResult imageUri = " + imageUri);

						// The copy runs off the UI thread, and the result arrives later through
						// onPostExecute.
						new ImageLoadingOperation(imageUri).execute("");
					}
					else
					{
						callImagePickedNotification( "cancel" );
					}
				}
				else
				{
					callImagePickedNotification( "cancel" );
				}
			}
			else
			{
				callImagePickedNotification( "cancel" );
			}
		}
	}

	/**
	 * Copies the picked image into m_tempFolderRoot + "temp" in the background and returns that
	 * path, or "" if reading or writing fails.
	 */
	private class ImageLoadingOperation extends AsyncTask<String, Void, String>
	{
		Uri m_imageUri;
		public ImageLoadingOperation(Uri uri)
		{
			m_imageUri = uri;
		}

		protected void onPreExecute()
		{
		}

		protected String doInBackground(String... params)
		{
			byte[] bytes;

			// try-with-resources closes the content stream on every exit, including the early
			// returns in the catch blocks.
			try ( InputStream inputStream = m_instance.getContentResolver().openInputStream(m_imageUri) )
			{
				// available() may report less than the whole image, so the stream is read to its end.
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				// Reads in 8 KB chunks until read returns -1, so the whole image is held in memory
				// before anything is written.
				byte[] chunk = new byte[8192];
				for ( int count; ( count = inputStream.read(chunk) ) != -1; )
				{
					buffer.write(chunk, 0, count);
				}
				bytes = buffer.toByteArray();
			}
			catch (FileNotFoundException e)
			{
				LogException(e);
				return "";
			}
			catch (IOException e)
			{
				LogException(e);
				return "";
			}

			String root = m_tempFolderRoot;
			String path = root + "temp";

			// FileOutputStream truncates the file, so each pick overwrites the previous temp
			// image.
			try ( OutputStream outputStream = new FileOutputStream(path) )
			{
				outputStream.write(bytes);
			}
			catch (FileNotFoundException e)
			{
				LogException(e);
				return "";
			}
			catch (IOException e)
			{
				LogException(e);
				return "";
			}

			return path;
		}

		protected void onProgressUpdate(Void... values)
		{
		}

		/**
		 * Runs on the UI thread and hands either the path or "" to the game.
		 */
		protected void onPostExecute(String result)
		{
			LogMessage( "MyActivity.ImageLoadingOperation onPostExecute path = " + result );
			callImagePickedNotification( result );
		}
	}

	/**
	 * Filled in onCreate from PackageInfo, and used by GetVersionString and by the store links.
	 */
	private String m_versionName = "";
	private int m_versionCode = 0;
	private String m_packageName = "";

	public static String GetVersionString()
	{
		return m_instance.m_versionName;
	}

	/**
	 * Lets the game ask on startup whether it was opened from the notification and the native call
	 * in onResume did not get through.
	 */
	public static boolean needStartFridayFreePuzzle()
	{
		LogMessage( "MyActivity.needStartFridayFreePuzzle() result = " + String.valueOf( m_needStartFridayFreePuzzle ) );
		return m_needStartFridayFreePuzzle;
	}

	// Sound
	private MediaPlayer m_mediaPlayer;
	/**
	 * Order matters: PlaySound takes an index into this array, so valid indexes are 0 to 3. Any
	 * other index throws ArrayIndexOutOfBoundsException, which is not caught here.
	 */
	private int[] m_soundIDs = {
		R.raw.pieces_joint,
		R.raw.puzzle_finished,
		R.raw.button_click,
		R.raw.shoot	};
	/**
	 * reset returns the shared player to its idle state, so a new sound stops one that is still
	 * playing. prepare is synchronous and loads the raw resource through an android.resource URI
	 * built from the resource id.
	 */
	public static void PlaySound( int soundIndex )
	{
		try
		{
			m_instance.m_mediaPlayer.reset();
			m_instance.m_mediaPlayer.setDataSource
			(
				m_instance,
				Uri.parse("android.resource://com.LorsaLin.everydayjigsaw/" + m_instance.m_soundIDs[soundIndex])
			);
			m_instance.m_mediaPlayer.prepare();
			m_instance.m_mediaPlayer.start();
		}
		catch( IOException ex )
		{
			LogError( "MyActivity.PlaySound IOException = " + ex.getMessage() );

			LogException( ex );
		}
	}

	enum DeviceType { Undefined, Phone, Tablet }
	//  return "phone" or "tablet"
	private static String getDeviceType()
	{
		// The size bits of screenLayout at LARGE or above give "tablet". If m_instance is null,
		// the value stays Undefined and falls to the default branch, "phone".
		DeviceType deviceType = DeviceType.Undefined;
		if ( m_instance != null )
		{
			deviceType = ( m_instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK )
						>= Configuration.SCREENLAYOUT_SIZE_LARGE
							? DeviceType.Tablet
							: DeviceType.Phone;
		}

		String result;
		switch (deviceType)
		{
		case Tablet:
			result = "tablet";
			break;

		default:
			result = "phone";
		}

		LogMessage( "MyActivity.isTablet() returns " + result );

		return result;
	}

	// Analytics
	public static void AnalyticsReportLevelStart( String puzzleId, String level_name, boolean subscription, long pieces, long shape, long curve )
	{
		// Booleans are sent as the strings "true" and "false", the counts as longs, and
		// hour_of_day is the local hour from 0 to 23.
		String deviceType = getDeviceType();

		LogMessage
		(
			"MyActivity.AnalyticsReportLevelStart: " + deviceType + " puzzle_id = " + puzzleId + " level_name = " + level_name +
			" subscription = " + subscription + " pieces = " + pieces + " shape = " + shape + " curve = " + curve
		);

		Bundle bundle = new Bundle();
		bundle.putString( "device", deviceType );
		bundle.putString( "puzzle_id", puzzleId );
		bundle.putString( "level_name", level_name );
		bundle.putString( "subscription", subscription ? "true" : "false" );
		bundle.putLong( "pieces", pieces );
		bundle.putLong( "shape", shape );
		bundle.putLong( "curve", curve );

		Calendar cur_cal = Calendar.getInstance();
		bundle.putLong( "hour_of_day", cur_cal.get( Calendar.HOUR_OF_DAY ) );

		// m_firebaseAnalytics is assigned in onCreate, so reporting requires that onCreate has
		// run.
		m_firebaseAnalytics.logEvent("level_start", bundle);
	}

	public static void AnalyticsReportLevelEnd
	(
		String puzzleId,
		String level_name,
		boolean subscription,
		long pieces,
		long shape,
		long curve,
		String gameMode,
		long timeSpent,
		boolean transparentUsage,
		long hintUsage
	)
	{
		// Sends the same fields as level_start, plus mode, time spent, transparency use and hint
		// count.
		String deviceType = getDeviceType();
		LogMessage
		(
			"MyActivity.AnalyticsReportLevelEnd: " + deviceType + " puzzle_id = " + puzzleId + " level_name = " + level_name +
			" subscription = " + subscription + " pieces = " + pieces + " shape = " + shape + " curve = " + curve +
			" game_mode = " + gameMode + " time_spent = " + timeSpent + " transparent_usage = " + transparentUsage +
			" hint_usage = " + hintUsage
		);

		Bundle bundle = new Bundle();
		bundle.putString( "device", deviceType );
		bundle.putString( "puzzle_id", puzzleId );
		bundle.putString( "level_name", level_name );
		bundle.putString( "subscription", subscription ? "true" : "false" );
		bundle.putLong( "pieces", pieces );
		bundle.putLong( "shape", shape );
		bundle.putLong( "curve", curve );
		bundle.putString( "game_mode", gameMode );
		bundle.putLong( "time_spent", timeSpent );
		bundle.putString( "transparent_usage", transparentUsage ? "true" : "false" );
		bundle.putLong( "hint_usage", hintUsage );

		Calendar cur_cal = Calendar.getInstance();
		bundle.putLong( "hour_of_day", cur_cal.get( Calendar.HOUR_OF_DAY ) );

		m_firebaseAnalytics.logEvent("level_end", bundle);
	}

	/**
	 * When paramName is empty, the event is logged with an empty bundle and param is ignored;
	 * shareGooglePlayStoreLink relies on this.
	 */
	public static void AnalyticsCustomEvent( String eventName, String paramName, String param )
	{
		LogMessage( "MyActivity.AnalyticsCustomEvent: '" + eventName + "' paramName = '" + paramName + "' param = '" + param + "'" );

		Bundle bundle = new Bundle();
		if ( !paramName.isEmpty() )
		{
			bundle.putString(paramName, param);
		}
		m_firebaseAnalytics.logEvent( eventName, bundle );
	}

	/**
	 * Throws on the UI thread, where nothing catches it, so the app terminates with an uncaught
	 * exception.
	 */
	public static void MakeCrash()
	{
		LogMessage("MyActivity.MakeCrash");
		m_instance.runOnUiThread( new Runnable()
		{
			public void run()
			{
				throw new RuntimeException("Test Crash"); // Force a crash
			}
		});
	}

	/**
	 * Overloads attach a typed custom key to later Crashlytics reports, each ignoring the
	 * IllegalStateException from getInstance.
	 */
	public static void CrashlyticsPutKey( String key, String value )
	{
		try
		{
			FirebaseCrashlytics.getInstance().setCustomKey( key, value );
		}
		catch ( java.lang.IllegalStateException ex )
		{
		}
	}

	public static void CrashlyticsPutKey( String key, boolean value )
	{
		try
		{
			FirebaseCrashlytics.getInstance().setCustomKey( key, value );
		}
		catch ( java.lang.IllegalStateException ex )
		{
		}
	}

	public static void CrashlyticsPutKey( String key, double value )
	{
		try
		{
			FirebaseCrashlytics.getInstance().setCustomKey( key, value );
		}
		catch ( java.lang.IllegalStateException ex )
		{
		}
	}

	public static void CrashlyticsPutKey( String key, float value )
	{
		try
		{
			FirebaseCrashlytics.getInstance().setCustomKey( key, value );
		}
		catch ( java.lang.IllegalStateException ex )
		{
		}
	}

	public static void CrashlyticsPutKey( String key, int value )
	{
		try
		{
			FirebaseCrashlytics.getInstance().setCustomKey( key, value );
		}
		catch ( java.lang.IllegalStateException ex )
		{
		}
	}

	/**
	 * The null check sits inside the Runnable because it runs later on the UI thread, by which
	 * time the instance may have changed.
	 */
	public static void finishApplication()
	{
		LogMessage( "MyActivity.finishApplication" );
		m_instance.runOnUiThread( new Runnable()
		{
			public void run()
			{
				if ( m_instance != null )
				{
					m_instance.finish();
				}
			}
		});
	}

	public static void moveActivityToBackground()
	{
		LogMessage( "MyActivity.moveActivityToBackground" );
		m_instance.runOnUiThread( new Runnable()
		{
			public void run()
			{
				if ( m_instance != null )
				{
					// true lets the whole task go to the background, whether or not this activity
					// is the task root.
					m_instance.moveTaskToBack( true );
				}
			}
		});
	}

	/**
	 * Toast must be shown from the UI thread, so it is posted there; durationLong chooses between
	 * LENGTH_LONG and LENGTH_SHORT.
	 */
	public static void showToastMessage( final String message, final boolean durationLong )
	{
		LogMessage( "MyActivity.showToastMessage message = " + message );
		if ( m_instance != null )
		{
			m_instance.runOnUiThread( new Runnable()
			{
				public void run()
				{
					if ( m_instance != null )
					{
						Toast toast = Toast.makeText( m_instance, message, durationLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT );
						toast.show();
					}
				}
			});
		}
	}

	public static boolean showApplicationPage()
	{
		LogMessage( "MyActivity.showApplicationPage" );
		if ( m_instance != null )
		{
			try
			{
				// Attempt to start an activity that can handle our Intent
				m_instance.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + m_instance.m_packageName ) ) );
				return true;
			}
			catch ( ActivityNotFoundException ex )
			{
				LogMessage( "MyActivity.showApplicationPage ActivityNotFoundException = " + ex.getMessage() );
				LogException( ex );
			}
		}

		return false;
	}

	private BillingManager m_billingManager = null;

	/**
	 * Built lazily on the first showFeedbackPanel and reused afterwards; the edit text is the one
	 * inside that panel.
	 */
	RelativeLayout m_feedbackPanel = null;
	EditText m_feedbackEditText = null;

	/**
	 * Builds a container holding a full-screen modal backdrop with the panel on top, aligned to
	 * the bottom centre. Inflating with attachToRoot false gives the views the container's layout
	 * params without adding them, so the addView order below sets their stacking, the backdrop
	 * first and underneath.
	 */
	private static void createFeedbackPanel()
	{
		if ( m_instance == null )
		{
			return;
		}

		LogMessage("MyActivity.createFeedbackPanel");

		m_instance.m_feedbackPanel = new RelativeLayout( m_instance );
		LayoutInflater inflater = (LayoutInflater) m_instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout feedbackPanel = (RelativeLayout) inflater.inflate(R.layout.feedback_panel_view, m_instance.m_feedbackPanel, false);
		RelativeLayout modalView = (RelativeLayout) inflater.inflate(R.layout.modal_view, m_instance.m_feedbackPanel, false);

		RelativeLayout.LayoutParams panelLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		panelLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		panelLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		feedbackPanel.setLayoutParams(panelLayoutParam);

		m_instance.m_feedbackEditText = feedbackPanel.findViewById( R.id.feedback_panel_view_edit_text );

		// To listen for the send action of the keyboard
		m_instance.m_feedbackEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Masks the IME action bits, so that flags combined into actionId do not prevent
				// the send action from matching.
				if ( (actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_SEND )
				{
					if ( MyActivity.getInstance() != null )
					{
						InputMethodManager imm = (InputMethodManager)MyActivity.getInstance().getSystemService( Context.INPUT_METHOD_SERVICE );
						// Hides the soft keyboard before sending, so it does not stay over the
						// game after submission.
						imm.hideSoftInputFromWindow( m_instance.m_feedbackEditText.getWindowToken(), 0 );

						String txt = getInstance().getFeedbackMessage();
						try
						{
							StaticCallProxy.callFeedbackSendNotification( txt );
						}
						catch ( java.lang.UnsatisfiedLinkError ex )
						{
						}

						return true;
					}
				}

				return false;
			}
		});

		// Both buttons route to onClick, which dispatches on the view id.
		Button button = feedbackPanel.findViewById(R.id.feedback_panel_view_send_button);
		button.setOnClickListener(m_instance);

		button = feedbackPanel.findViewById(R.id.feedback_panel_view_cancel_button);
		button.setOnClickListener(m_instance);

		RelativeLayout.LayoutParams modalViewParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		modalView.setLayoutParams(modalViewParam);

		m_instance.m_feedbackPanel.addView(modalView);
		m_instance.m_feedbackPanel.addView(feedbackPanel);
	}

	/**
	 * Adds the shared container to the decor root on every call. Because a view can have only one
	 * parent, each show needs a hideFeedbackPanel before the next one.
	 */
	public static void showFeedbackPanel( String feedbackHint, String feedbackMessage )
	{
		if ( m_instance == null )
		{
			return;
		}

		LogMessage( "MyActivity.showFeedbackPanel" + " feedbackHint = " + feedbackHint + " feedbackMessage = " + feedbackMessage );

		m_instance.runOnUiThread( new Runnable()
		{
			public void run()
			{
				if ( m_instance != null )
				{
					if ( m_instance.m_feedbackPanel == null )
					{
						createFeedbackPanel();
					}

					// createFeedbackPanel returns early without building anything when m_instance
					// is null, so the panel can still be missing here.
					if ( m_instance.m_feedbackPanel == null )
					{
						return;
					}

					RelativeLayout.LayoutParams panelLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					m_instance.m_feedbackPanel.setLayoutParams(panelLayoutParam);

					ViewGroup root = (ViewGroup) m_instance.getWindow().getDecorView().getRootView();
					root.addView( m_instance.m_feedbackPanel );

					// Text and hint are replaced on every show, so an earlier draft is overwritten
					// by feedbackMessage.
					m_instance.m_feedbackEditText.setText( feedbackMessage );
					m_instance.m_feedbackEditText.setHint( feedbackHint );
				}
			}
		});
	}

	public static void hideFeedbackPanel()
	{
		if ( m_instance == null )
		{
			return;
		}

		LogMessage("MyActivity.hideFeedbackPanel");

		m_instance.runOnUiThread( new Runnable()
		{
			public void run()
			{
				if ( m_instance != null && m_instance.m_feedbackPanel != null )
				{
					ViewGroup root = (ViewGroup) m_instance.getWindow().getDecorView().getRootView();
					root.removeView( m_instance.m_feedbackPanel );
				}
			}
		});
	}

	/**
	 * Returns "" until the panel has been created.
	 */
	private String getFeedbackMessage()
	{
		if ( m_feedbackEditText != null )
		{
			return m_feedbackEditText.getText().toString();
		}

		return "";
	}

	public static void setFullScreen()
	{
		LogMessage( "MyActivity.setFullScreen" );
		if ( m_instance != null )
		{
			m_instance.runOnUiThread( new Runnable()
			{
				public void run()
				{
					if ( m_instance != null )
					{

						// Sticky immersive hides the status and navigation bars and brings them
						// back only briefly after a swipe. LAYOUT_STABLE with LAYOUT_FULLSCREEN
						// keeps the content laid out as if the bars were absent.
						m_instance.getWindow().getDecorView().setSystemUiVisibility
						(
							View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_FULLSCREEN
						);
					}
				}
			});
		}
	}

	/**
	 * Looks up the framework dimension by name. It returns 0 when the resource does not exist or
	 * when m_instance is null.
	 */
	public static int getNavigationBarHeight()
	{
		if ( m_instance == null )
		{
			return 0;
		}

		int result = 0;

		Resources resources = m_instance.getResources();
		int resourceId = resources.getIdentifier( "navigation_bar_height", "dimen", "android" );
		if ( resourceId > 0 )
		{
			result = resources.getDimensionPixelSize( resourceId );
		}

		LogMessage( "MyActivity.getNavigationBarHeight returns " + result );

		return result;
	}

	public static boolean isCameraPermissionGranted()
	{
		LogMessage( "MyActivity.isCameraPermissionGranted" );

		boolean result = ContextCompat.checkSelfPermission( m_instance, Manifest.permission.CAMERA ) == PackageManager.PERMISSION_GRANTED;
		LogMessage( "MyActivity.cameraPermissionGranted returns " + result );

		return result;
	}

	/**
	 * The answer comes back asynchronously through onRequestPermissionsResult, which forwards it
	 * with callCameraPermissionGrantedNotification.
	 */
	public static void requestCameraPermission()
	{
		LogMessage( "MyActivity.requestCameraPermission" );

		ActivityCompat.requestPermissions( m_instance, new String[] { Manifest.permission.CAMERA }, MY_CAMERA_PERMISSION_REQUEST  );
	}

	private static void callCameraPermissionGrantedNotification( boolean permissionGranted )
	{
		LogMessage( "MyActivity.callCameraPermissionGrantedNotification(" + permissionGranted + ")" );

		try
		{
			StaticCallProxy.callCameraPermissionGrantedNotification(permissionGranted);
		}
		catch ( java.lang.UnsatisfiedLinkError ex )
		{
		}
	}

	/**
	 * FEATURE_CAMERA_ANY covers front, back and external cameras alike.
	 */
	public static boolean isCameraAvailable()
	{
		boolean result = false;
		if ( m_instance != null )
		{
			result = m_instance.getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA_ANY );
		}

		LogMessage( "MyActivity.isCameraAvailable() returns " + result );

		return result;
	}

	private static void shareGooglePlayStoreLink()
	{
		LogMessage( "MyActivity.shareGooglePlayStoreLink()" );

		Intent sendIntent = new Intent();
		sendIntent.setAction( Intent.ACTION_SEND );
		sendIntent.setType( "text/plain" );
		// Shares a plain-text store URL built from the package name read in onCreate.
		sendIntent.putExtra( Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + m_instance.m_packageName );

		try
		{
			// Attempt to start an activity that can handle our Intent
			m_instance.startActivity( sendIntent );
			// The analytics event is logged only after startActivity succeeded.
			AnalyticsCustomEvent( "share_google_play_store_link", "", "" );
		}
		catch ( ActivityNotFoundException ex )
		{
			LogMessage( "MyActivity shareGooglePlayStoreLink ActivityNotFoundException = " + ex.getMessage() );
			LogException( ex );
		}
	}

	/**
	 * Locks the screen to landscape, either way up as the sensor allows and the user permits, and
	 * then starts the notification permission and channel flow. It needs m_instance to be set, and
	 * does nothing otherwise.
	 */
	public static void postCreateWindowInitialization()
	{
		LogMessage( "MyActivity.setLandscapeOrientation 1" );
		if ( m_instance != null )
		{
			m_instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);

			LogMessage( "MyActivity.setLandscapeOrientation 2" );

			m_instance.createNotificationChannel();
		}
	}
}
