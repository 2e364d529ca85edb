/*
 * Re-arms the weekly Friday alarm whenever this receiver fires, by calling
 * AlarmNotificationManager.setupAlarm.
 */
package com.LorsaLin.everydayjigsaw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmNotificationManager.setupAlarm(context);
	}
}
