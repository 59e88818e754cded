/*
 * Receives push messages that start or end a trainer video call and shows or removes a ringing
 * call notification. onMessageReceived sends "call" messages to showIncoming only while
 * MainActivity is not in the foreground. "call_end" cancels the notification whatever the app
 * state. The notification opens MainActivity either to ring or to answer, and CallDeclineReceiver
 * removes the same notification by its shared ID. The push token is kept in the "push"
 * preferences.
 */
package ru.pritelix.fit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Shows an incoming trainer call notification when the app is not in the foreground. */
public class CallPushService extends FirebaseMessagingService {
	/**
	 * Android fixes a channel's sound and vibration once the channel is created. Later changes to
	 * the settings below only apply under a new channel ID.
	 */
	static final String CHANNEL = "kors-calls-v1";
	/**
	 * showIncoming and cancel share this ID, so a later notify replaces the visible call and any
	 * cancel removes it.
	 */
	static final int NOTIFICATION_ID = 7301;

	@Override
	public void onNewToken(String token) {
		getSharedPreferences("push", MODE_PRIVATE).edit().putString("token", token).apply();
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		Map<String, String> data = message.getData();
		String type = data.get("type");
		if ("call".equals(type) && !MainActivity.foreground) {
			showIncoming(this, data.get("trainer"), parseLong(data.get("until")));
		} else if ("call_end".equals(type)) {
			cancel(this);
		}
	}

	static void showIncoming(Context context, String trainerName, long until) {
		// A missing or unparsable "until" becomes 0 and means no deadline. A past timestamp drops
		// the call silently.
		if (until > 0 && until < System.currentTimeMillis()) return;
		String caller = trainerName == null || trainerName.isEmpty() ? "Тренер" : trainerName;
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		if (manager.getNotificationChannel(CHANNEL) == null) {
			NotificationChannel channel = new NotificationChannel(CHANNEL, "Видеозвонки тренера",
				NotificationManager.IMPORTANCE_HIGH);
			channel.setDescription("Входящий видеозвонок, когда приложение закрыто");
			channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
				new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build());
			channel.enableVibration(true);
			// The pattern starts with no delay, then gives three 800 ms pulses separated by 800 ms
			// pauses.
			channel.setVibrationPattern(new long[]{0, 800, 800, 800, 800, 800});
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			manager.createNotificationChannel(channel);
		}
		int openFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		PendingIntent openIntent = PendingIntent.getActivity(context, 1, open(context, caller, false), openFlags);
		// The two activity intents differ in action and request code. Intent equality ignores
		// extras, so without this FLAG_UPDATE_CURRENT would merge them into one PendingIntent.
		PendingIntent answerIntent = PendingIntent.getActivity(context, 2, open(context, caller, true), openFlags);
		PendingIntent declineIntent = PendingIntent.getBroadcast(context, 3,
			new Intent(context, CallDeclineReceiver.class), openFlags);
		Notification notification = new Notification.Builder(context, CHANNEL)
			.setSmallIcon(android.R.drawable.sym_call_incoming)
			.setContentTitle(caller)
			.setContentText("Входящий видеозвонок")
			.setCategory(Notification.CATEGORY_CALL)
			.setFullScreenIntent(openIntent, true)
			.setContentIntent(openIntent)
			.setOngoing(true)
			.setAutoCancel(true)
			.setTimeoutAfter(45000)
			.addAction(new Notification.Action.Builder(null, "Отклонить", declineIntent).build())
			.addAction(new Notification.Action.Builder(null, "Ответить", answerIntent).build())
			.build();
		// FLAG_INSISTENT repeats the ringtone until the user acts or the 45 s timeout removes the
		// notification.
		notification.flags |= Notification.FLAG_INSISTENT;
		try {
			manager.notify(NOTIFICATION_ID, notification);
		} catch (SecurityException ignored) {
			// The runtime notification permission was not granted.
		}
	}

	static void cancel(Context context) {
		context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
	}

	private static Intent open(Context context, String caller, boolean answer) {
		return new Intent(context, MainActivity.class)
			.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
			.putExtra("incomingCall", caller)
			.putExtra("answerCall", answer)
			.setAction(answer ? "ru.pritelix.fit.ANSWER" : "ru.pritelix.fit.RING");
	}

	/**
	 * A null or non-numeric value yields 0 instead of throwing.
	 */
	private static long parseLong(String value) {
		try { return Long.parseLong(value); } catch (Exception ignored) { return 0; }
	}
}
