package ru.pritelix.fit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* Handles the reject action on the call notification without opening the WebView. */
public class CallDeclineReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only removes the call notification and does not open the app.
		CallPushService.cancel(context);
	}
}
