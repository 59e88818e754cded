/*
 * Keeps a SQLite journal of cumulative workout calorie readings, keyed by a session start time in
 * milliseconds, and publishes each session's state as a Data Layer item at RESULT plus the
 * session. begin registers a session and announces it as recording. checkpoint then adds samples
 * that only move forward. close turns those samples into one stored JSON result and publishes it.
 * retrySavedResults publishes stored results again, and begin removes rows and data items older
 * than thirty days. Everyone who calls get shares the single instance and its lastPrune time.
 */
package ru.pritelix.fit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Journals workout energy samples per session and publishes the final result over the Data Layer. */
final class WorkoutEnergyJournal extends SQLiteOpenHelper {
    static final String RESULT = "/korsfit/workout-result/";
    static final String FINISH = "/korsfit/workout-finish/";

    /**
     * Allowed clock skew: a sample may start up to 3 s before the session, and close accepts
     * samples that end up to 3 s after the session end.
     */
    private static final long CLOCK_TOLERANCE_MS = 3_000L;
    /**
     * Thirty days in milliseconds; sessions are start times in milliseconds, so comparing a
     * session with now minus this finds expired ones.
     */
    private static final long RETAIN_MS = 30L * 24 * 60 * 60 * 1_000;
    private static WorkoutEnergyJournal instance;

    private final Context context;
    /**
     * Wall-clock time of the last Data Layer prune; it starts at 0, so the first begin in each
     * process prunes.
     */
    private long lastPrune;

    /**
     * The single helper is built on the application context, so it does not hold on to the context
     * the caller passed in.
     */
    static synchronized WorkoutEnergyJournal get(Context context) {
        if (instance == null) instance = new WorkoutEnergyJournal(context.getApplicationContext());
        return instance;
    }

    private WorkoutEnergyJournal(Context context) {
        super(context, "watch-workout-energy", null, 1);
        this.context = context;
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // samples is keyed by (session, recordedTo), so a sample with the same end time replaces
        // the earlier row.
        db.execSQL("CREATE TABLE workouts (session INTEGER PRIMARY KEY, result TEXT)");
        db.execSQL("CREATE TABLE samples (session INTEGER NOT NULL, recordedTo INTEGER NOT NULL, "
                + "recordedFrom INTEGER NOT NULL, calories REAL NOT NULL, "
                + "PRIMARY KEY(session, recordedTo))");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    /** Registers a session and reports whether it is still unfinished. */
    boolean begin(long session) {
        if (session <= 0) return false;
        try {
            SQLiteDatabase db = getWritableDatabase();
            long retain = System.currentTimeMillis() - RETAIN_MS;
            // Expired rows are removed on every begin, while the Data Layer prune below runs at
            // most once a day.
            db.delete("samples", "session < ?", args(retain));
            db.delete("workouts", "session < ?", args(retain));
            if (System.currentTimeMillis() - lastPrune > 24L * 60 * 60 * 1_000) {
                lastPrune = System.currentTimeMillis();
                prune(retain);
            }
            ContentValues values = new ContentValues();
            values.put("session", session);
            // CONFLICT_IGNORE returns -1 for a session that already exists, so the recording
            // status is published only the first time; later calls just report the state.
            long inserted = db.insertWithOnConflict("workouts", null, values,
                    SQLiteDatabase.CONFLICT_IGNORE);
            if (inserted != -1) {
                publish(session, new JSONObject()
                        .put("session", session).put("status", "recording").toString());
            }
            // True only while close has not yet stored a result.
            return unfinished(session);
        } catch (Exception e) {
            Log.w("KorsWatch", "Could not register a workout energy journal", e);
            return false;
        }
    }

    boolean unfinished(long session) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM workouts WHERE session = ? AND result IS NULL", args(session))) {
            return cursor.moveToFirst();
        }
    }

    /** Stores a cumulative sample when it continues the latest one and is forced or at least five seconds newer. */
    void checkpoint(long session, long from, long to, double total, boolean force) {
        // Example: session 1,000,000 accepts from values of 997,000 or later; a NaN total or one
        // above 20,000 is dropped without notice.
        if (session <= 0 || from < session - CLOCK_TOLERANCE_MS || to <= from
                || !Double.isFinite(total) || total < 0 || total > 20_000) return;
        SQLiteDatabase db = getWritableDatabase();
        try (Cursor last = db.rawQuery(
                "SELECT recordedFrom, recordedTo, calories FROM samples WHERE session = ? "
                + "ORDER BY recordedTo DESC LIMIT 1", args(session))) {
            // A new sample must keep the previous start, must not end earlier and must not lower
            // the total. Example: last sample from 1,000,500, to 1,010,000, total 12.0. A reading
            // to 1,013,000 with 12.4 is skipped unless forced, because 3,000 ms is under 5,000. A
            // forced reading with the same to replaces the last row.
            if (last.moveToFirst() && (from != last.getLong(0) || to < last.getLong(1)
                    || total < last.getDouble(2)
                    || (!force && to - last.getLong(1) < 5_000))) return;
        }
        ContentValues values = new ContentValues();
        values.put("session", session);
        values.put("recordedTo", to);
        values.put("recordedFrom", from);
        values.put("calories", total);
        // Unlike begin and close, this method does not catch database exceptions, so they reach
        // the caller.
        db.insertWithOnConflict("samples", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Saves the last sample ending before the session end as the result, then discards per-sample detail. */
    void close(long session, long end) {
        if (session <= 0 || end <= session) return;
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            String result;
            try {
                try (Cursor cursor = db.rawQuery(
                        "SELECT result FROM workouts WHERE session = ?", args(session))) {
                    // An unknown session returns here: the finally block ends the transaction
                    // without marking it successful, and nothing is published.
                    if (!cursor.moveToFirst()) return;
                    result = cursor.getString(0);
                }
                // Once a result is stored, later close calls keep the first result and only
                // publish it again.
                if (result == null) {
                    JSONObject value = new JSONObject()
                            .put("session", session).put("end", end).put("status", "closed");
                    try (Cursor last = db.rawQuery("SELECT recordedFrom, recordedTo, calories "
                            + "FROM samples WHERE session = ? AND recordedTo <= ? "
                            + "ORDER BY recordedTo DESC LIMIT 1",
                            new String[]{Long.toString(session), Long.toString(end + CLOCK_TOLERANCE_MS)})) {
                        // The query allows recordedTo up to end + 3,000, but the sample must have
                        // started before end; otherwise the result holds only session, end and
                        // status. Example: end 1,020,000 accepts a sample to 1,022,000 from
                        // 1,000,500.
                        if (last.moveToFirst() && last.getLong(0) < end) {
                            value.put("from", last.getLong(0)).put("to", last.getLong(1))
                                    .put("total", last.getDouble(2));
                        }
                    }
                    result = value.toString();
                    ContentValues values = new ContentValues();
                    values.put("result", result);
                    db.update("workouts", values, "session = ?", args(session));
                    // The samples are deleted in the same transaction as the result update, so the
                    // two commit together or not at all.
                    db.delete("samples", "session = ?", args(session));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Publishing happens only after the transaction has ended.
            publish(session, result);
        } catch (Exception e) {
            Log.w("KorsWatch", "Could not save the workout energy result", e);
        }
    }

    void retrySavedResults() {
        // Publishes again at most the 24 newest finished sessions inside the retention window,
        // overwriting the same paths.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT session, result FROM workouts WHERE result IS NOT NULL "
                + "AND session >= ? ORDER BY session DESC LIMIT 24",
                args(System.currentTimeMillis() - RETAIN_MS))) {
            while (cursor.moveToNext()) publish(cursor.getLong(0), cursor.getString(1));
        } catch (Exception e) {
            Log.w("KorsWatch", "Could not retry workout energy results", e);
        }
    }

    private void publish(long session, String json) {
        try {
            // putDataItem is asynchronous: the catch handles only errors raised while building or
            // queuing the request, and later failures go to the listener.
            Wearable.getDataClient(context).putDataItem(
                    PutDataRequest.create(RESULT + session)
                            .setData(json.getBytes(StandardCharsets.UTF_8))
                            .setUrgent())
                    .addOnFailureListener(error -> Log.w("KorsWatch",
                            "Could not queue workout energy on Data Layer", error));
        } catch (RuntimeException e) {
            Log.w("KorsWatch", "Could not use Data Layer for workout energy", e);
        }
    }

    private void prune(long retain) {
        // The prefix URI needs the local node id, so listing waits for getLocalNode; each item
        // path ends in its session number, which is compared against the same cutoff used for
        // rows.
        Wearable.getNodeClient(context).getLocalNode().addOnSuccessListener(node -> {
            DataClient client = Wearable.getDataClient(context);
            client.getDataItems(Uri.parse("wear://" + node.getId() + RESULT), DataClient.FILTER_PREFIX)
                    .addOnSuccessListener(buffer -> {
                        try {
                            for (DataItem item : buffer) {
                                Uri uri = item.getUri();
                                long session = Long.parseLong(uri.getLastPathSegment());
                                if (session < retain) client.deleteDataItems(uri);
                            }
                        } finally {
                            // The buffer is released even when reading a path throws.
                            buffer.release();
                        }
                    });
        });
    }

    private static String[] args(long value) {
        return new String[]{Long.toString(value)};
    }
}
