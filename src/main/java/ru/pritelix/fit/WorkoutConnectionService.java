/*
 * Runs as a foreground service with an ongoing, low-importance notification while a workout is
 * under way, and tapping the notification returns to MainActivity. It cannot be bound.
 */
package ru.pritelix.fit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class WorkoutConnectionService extends Service {
    private static final String CHANNEL = "workout_connection";
    private static final int NOTIFICATION_ID = 1642;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Creating the channel on every start is allowed; an existing channel with this id is
        // kept.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL, "Текущая тренировка", NotificationManager.IMPORTANCE_LOW));
        // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity instead of stacking a new one.
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE sets the mutability that recent Android versions require for a
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, open, PendingIntent.FLAG_IMMUTABLE);
        startForeground(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle("Идёт тренировка")
                .setContentText("Управление подходами с часов")
                .setContentIntent(contentIntent).setOngoing(true).setShowWhen(false).build());
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }
}
