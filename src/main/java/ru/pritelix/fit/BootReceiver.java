package ru.pritelix.fit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* Restores pending reminders after a device reboot. */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Runs for any intent delivered here, because the action is not checked.
		Reminders.restore(context);
	}
}
