/*
 * Reads data from the Android Health Connect service and passes the results to a WebView page
 * through a JavaScript hook called by event. refresh starts four independent asynchronous reads:
 * the latest heart rate and oxygen reading from the last 48 hours, and today's step and
 * active-calorie totals. Each of these results becomes its own event. readWorkout collects
 * heart-rate samples for a given window and, when the exercise permission is granted, looks for
 * the one exercise session that fits that window and reads its active and total energy. Shared
 * pending counters hold back the single workout event until both branches have finished, and every
 * callback runs on the activity's main executor.
 */
package ru.pritelix.fit;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.ExerciseSessionType;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.IntervalRecord;
import android.health.connect.datatypes.OxygenSaturationRecord;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.TotalCaloriesBurnedRecord;
import android.health.connect.datatypes.units.Energy;
import android.os.Build;
import android.os.OutcomeReceiver;
import android.webkit.WebView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads Health Connect data and passes it to the web view as health events. */
public final class HealthMetrics {
    /**
     * Core read permissions: hasPermissions needs every one of these four, and request adds two
     * more to this list.
     */
    static final String[] PERMISSIONS = {
        "android.permission.health.READ_HEART_RATE",
        "android.permission.health.READ_OXYGEN_SATURATION",
        "android.permission.health.READ_STEPS",
        "android.permission.health.READ_ACTIVE_CALORIES_BURNED"
    };
    /**
     * Requested together with PERMISSIONS but not checked by hasPermissions.
     */
    static final String TOTAL_CALORIES = "android.permission.health.READ_TOTAL_CALORIES_BURNED";
    private static final String READ_EXERCISE = "android.permission.health.READ_EXERCISE";
    /**
     * Allowed gap in milliseconds between a session's start or end and the edges of the requested
     * window; the session query is also widened by this much on each side.
     */
    private static final long SESSION_TOLERANCE_MS = 5_000L;

    /**
     * Supplies system services, permission checks, the main executor and the UI thread for every
     * read and event.
     */
    private final Activity activity;
    /**
     * Receives every event as a JavaScript call.
     */
    private final WebView web;

    HealthMetrics(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
    }

    /**
     * The Health Connect framework classes used here exist only from API level 34, so every read
     * path checks this first and stops early when it is false.
     */
    boolean available() {
        return Build.VERSION.SDK_INT >= 34
            && activity.getSystemService(HealthConnectManager.class) != null;
    }

    /**
     * Checking availability first means that on unsupported devices this returns false before any
     * health permission is looked up.
     */
    boolean hasPermissions() {
        if (!available()) return false;
        for (String permission : PERMISSIONS) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Optional: without it readWorkout still reports heart rate but skips the session and energy
     * lookup.
     */
    boolean hasExercisePermission() {
        return available()
            && activity.checkSelfPermission(READ_EXERCISE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for six permissions, the four core ones plus total calories and exercise; the outcome
     * goes to the activity's onRequestPermissionsResult with request code 11.
     */
    void request() {
        if (!available()) {
            event("status", "Health Connect недоступен на этом телефоне");
            return;
        }
        // copyOf pads the array with two null slots, which the next two lines fill.
        String[] requested = Arrays.copyOf(PERMISSIONS, PERMISSIONS.length + 2);
        requested[PERMISSIONS.length] = TOTAL_CALORIES;
        requested[PERMISSIONS.length + 1] = READ_EXERCISE;
        activity.requestPermissions(requested, 11);
    }

    /**
     * Wraps the value as a one-key object, so event("steps", 42) sends the text {"steps":42}.
     */
    void event(String type, Object value) {
        // Any failure, such as a JSONException from put, drops the event silently.
        try {
            JSONObject detail = new JSONObject().put(type, value);
            // evaluateJavascript must run on the UI thread, while callers may be on another
            // thread. quote turns the JSON text into a JavaScript string literal, so the page
            // receives a string that it has to parse. The window.Kors&& guard skips the call when
            // the page has not defined that object.
            activity.runOnUiThread(() -> web.evaluateJavascript(
                "window.Kors&&Kors.healthEvent(" + JSONObject.quote(detail.toString()) + ")", null));
        } catch (Exception ignored) {}
    }

    /**
     * Closed window built from epoch milliseconds, used for both the workout heart-rate read and
     * the session reads.
     */
    @SuppressWarnings("deprecation")
    private static TimeInstantRangeFilter requestedWindowFilter(long start, long end) {
        return new TimeInstantRangeFilter.Builder()
            .setStartTime(Instant.ofEpochMilli(start))
            .setEndTime(Instant.ofEpochMilli(end))
            .build();
    }

    /**
     * Maps known data-origin package names to display labels, and several packages share one
     * label; any unlisted package falls back to the generic label.
     */
    private static String appName(String packageName) {
        switch (packageName) {
            case "com.sec.android.app.shealth": return "Samsung Health";
            case "com.google.android.apps.fitness": return "Google Fit";
            case "com.mi.health":
            case "com.xiaomi.hm.health":
            case "com.xiaomi.wearable": return "Mi Fitness";
            case "com.huami.watch.hmwatchmanager": return "Zepp (Amazfit)";
            case "com.garmin.android.apps.connectmobile": return "Garmin Connect";
            case "com.huawei.health": return "Huawei Health";
            case "com.coros.coros": return "COROS";
            case "fi.polar.polarflow": return "Polar Flow";
            case "com.suunto.connectivity": return "Suunto";
            case "com.withings.wiscale2": return "Withings";
            case "com.fitbit.FitbitMobile": return "Fitbit";
            case "com.ouraring.oura": return "Oura";
            default: return "Health Connect";
        }
    }

    /**
     * Reads heart-rate samples in [from, to] (Unix milliseconds), thinned to roughly 2500 points,
     * plus the energy of a matching exercise session, and reports them as a workout event.
     */
    void readWorkout(long from, long to) {
        // Reports a null workout when permissions or the service are missing, or when the range is
        // empty or reversed, for example from=0 or to==from.
        if (!hasPermissions() || from <= 0L || to <= from) {
            event("workout", JSONObject.NULL);
            return;
        }
        HealthConnectManager manager = activity.getSystemService(HealthConnectManager.class);
        TimeInstantRangeFilter filter = requestedWindowFilter(from, to);
        final JSONObject workout = new JSONObject();
        final Set<String> sources = new LinkedHashSet<>();
        final String own = activity.getPackageName();
        // Starts at 2: the heart-rate branch counts down once, and the energy branch, or its skip,
        // counts down once.
        final int[] pending = {2};
        // The event fires on the second decrement, so each branch must call done exactly once,
        // whether it succeeds or fails.
        Runnable done = () -> {
            if (--pending[0] != 0) return;
            try {
                // Added last so that sources holds every label gathered by the heart-rate branch;
                // energy may already have been put by the other branch.
                workout.put("from", from).put("to", to).put("sources", new JSONArray(sources));
            } catch (Exception ignored) {}
            event("workout", workout);
        };
        try {
            // Only the first page of up to 5000 records is read; the page token is not followed
            // here.
            ReadRecordsRequestUsingFilters<HeartRateRecord> request =
                new ReadRecordsRequestUsingFilters.Builder<>(HeartRateRecord.class)
                    .setTimeRangeFilter(filter).setPageSize(5000).build();
            manager.readRecords(
                request,
                activity.getMainExecutor(),
                new OutcomeReceiver<ReadRecordsResponse<HeartRateRecord>, HealthConnectException>() {
                    @Override public void onResult(ReadRecordsResponse<HeartRateRecord> response) {
                        List<long[]> samples = new ArrayList<>();
                        for (HeartRateRecord record : response.getRecords()) {
                            String source = record.getMetadata().getDataOrigin().getPackageName();
                            // Records written by this app itself are skipped, so only data from
                            // other apps is counted.
                            if (own.equals(source)) {
                                continue;
                            }
                            for (HeartRateRecord.HeartRateSample sample : record.getSamples()) {
                                long timeMs = sample.getTime().toEpochMilli();
                                // A record may extend past the filter, so each sample is checked
                                // against the window itself.
                                if (timeMs < from || timeMs > to) {
                                    continue;
                                }
                                samples.add(new long[]{timeMs, sample.getBeatsPerMinute()});
                                // A label is added only for a source that contributes at least one
                                // sample inside the window; the LinkedHashSet removes duplicates
                                // and keeps first-seen order.
                                sources.add(appName(source));
                            }
                        }
                        // Samples from several records can interleave, so they are sorted by time
                        // before thinning.
                        samples.sort((x, y) -> Long.compare(x[0], y[0]));
                        JSONArray heart = new JSONArray();
                        // Keeps every step-th sample. For example, 6000 samples give step 2 and
                        // 3000 points, while 4999 samples give step 1 and all 4999 points.
                        int step = Math.max(1, samples.size() / 2500);
                        for (int i = 0; i < samples.size(); i += step) {
                            heart.put(new JSONArray()
                                .put(samples.get(i)[0]).put(samples.get(i)[1]));
                        }
                        // Put before done so the array is present when the final event is built.
                        try { workout.put("heart", heart); } catch (Exception ignored) {}
                        done.run();
                    }
                    // A failed read still counts down, so the event is sent without heart data.
                    @Override public void onError(HealthConnectException error) { done.run(); }
                });
        } catch (SecurityException | IllegalArgumentException error) {
            // A synchronous failure while building or submitting the request counts as a finished
            // branch.
            done.run();
        }

        // Without the exercise permission, the second count is used up at once.
        if (hasExercisePermission()) {
            readWorkoutEnergy(manager, from, to, own, workout, done);
        } else {
            done.run();
        }
    }

    private void readWorkoutEnergy(HealthConnectManager manager, long from, long to,
            String own, JSONObject workout, Runnable done) {
        try {
            // The query is widened by the tolerance on each side so that sessions starting
            // slightly before from or ending slightly after to are returned.
            ReadRecordsRequestUsingFilters<ExerciseSessionRecord> exercise =
                new ReadRecordsRequestUsingFilters.Builder<>(ExerciseSessionRecord.class)
                    .setTimeRangeFilter(requestedWindowFilter(
                        from - SESSION_TOLERANCE_MS, to + SESSION_TOLERANCE_MS)).build();
            manager.readRecords(exercise, activity.getMainExecutor(),
                new OutcomeReceiver<ReadRecordsResponse<ExerciseSessionRecord>, HealthConnectException>() {
                    @Override public void onResult(ReadRecordsResponse<ExerciseSessionRecord> response) {
                        ExerciseSessionRecord match = null;
                        for (ExerciseSessionRecord session : response.getRecords()) {
                            if (own.equals(session.getMetadata().getDataOrigin().getPackageName())) {
                                continue;
                            }
                            int type = session.getExerciseType();
                            // Only these exercise session types are taken into account.
                            boolean relevant = type == ExerciseSessionType.EXERCISE_SESSION_TYPE_STRENGTH_TRAINING
                                || type == ExerciseSessionType.EXERCISE_SESSION_TYPE_WEIGHTLIFTING
                                || type == ExerciseSessionType.EXERCISE_SESSION_TYPE_CALISTHENICS
                                || type == ExerciseSessionType.EXERCISE_SESSION_TYPE_OTHER_WORKOUT;
                            // Besides the type check, both edges must lie within 5000 ms. With
                            // from=1,000,000, a session starting at 1,004,000 passes, but one
                            // starting at 1,006,000 is skipped.
                            if (!relevant
                                    || Math.abs(session.getStartTime().toEpochMilli() - from) > SESSION_TOLERANCE_MS
                                    || Math.abs(session.getEndTime().toEpochMilli() - to) > SESSION_TOLERANCE_MS) {
                                continue;
                            }
                            if (match != null) {
                                // More than one matching session is ambiguous.
                                done.run();
                                return;
                            }
                            match = session;
                        }
                        // A next-page token other than -1 means more sessions exist, so the match
                        // cannot be shown to be unique; in that case no energy is added.
                        if (match == null || response.getNextPageToken() != -1L) {
                            done.run();
                            return;
                        }
                        // The outer done is passed on, and readEnergyFromSession calls it once
                        // after both metric reads finish.
                        readEnergyFromSession(manager, match, workout, done);
                    }

                    @Override public void onError(HealthConnectException error) { done.run(); }
                });
        } catch (SecurityException | IllegalArgumentException error) {
            done.run();
        }
    }

    private void readEnergyFromSession(HealthConnectManager manager,
            ExerciseSessionRecord session, JSONObject workout, Runnable done) {
        // Collects the active and total kcal values, each of which may be missing.
        JSONObject energy = new JSONObject();
        // One count for the active-calorie read and one for the total-calorie read.
        int[] pending = {2};
        Runnable finish = () -> {
            if (--pending[0] != 0) return;
            // Energy is attached only when at least one metric produced a value, labeled with the
            // session's source app.
            if (energy.has("active") || energy.has("total")) {
                try {
                    energy.put("matched", true)
                        .put("source", appName(
                            session.getMetadata().getDataOrigin().getPackageName()));
                    workout.put("energy", energy);
                } catch (Exception ignored) {}
            }
            // Counts down the outer workout counter exactly once.
            done.run();
        };
        readSessionMetric(manager, session, ActiveCaloriesBurnedRecord.class,
            ActiveCaloriesBurnedRecord::getEnergy, energy, "active", finish);
        readSessionMetric(manager, session, TotalCaloriesBurnedRecord.class,
            TotalCaloriesBurnedRecord::getEnergy, energy, "total", finish);
    }

    private <T extends IntervalRecord> void readSessionMetric(HealthConnectManager manager,
            ExerciseSessionRecord session, Class<T> type, Function<T, Energy> getEnergy,
            JSONObject energy, String key, Runnable done) {
        // Energy records are limited to the app that wrote the session and to the session's exact
        // time span.
        DataOrigin origin = session.getMetadata().getDataOrigin();
        Instant sessionStart = session.getStartTime();
        Instant sessionEnd = session.getEndTime();
        try {
            ReadRecordsRequestUsingFilters<T> request =
                new ReadRecordsRequestUsingFilters.Builder<>(type)
                    .addDataOrigins(origin)
                    .setTimeRangeFilter(requestedWindowFilter(
                        sessionStart.toEpochMilli(), sessionEnd.toEpochMilli()))
                    .build();
            manager.readRecords(request, activity.getMainExecutor(),
                new OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>() {
                    @Override public void onResult(ReadRecordsResponse<T> response) {
                        Double value = null;
                        for (T record : response.getRecords()) {
                            // Only records whose origin, start and end all equal the session's are
                            // used; overlapping records with other bounds are ignored.
                            if (!record.getMetadata().getDataOrigin().equals(origin)
                                    || !record.getStartTime().equals(sessionStart)
                                    || !record.getEndTime().equals(sessionEnd)) {
                                continue;
                            }
                            // getInCalories returns small calories, so 250000 becomes 250.0 kcal.
                            double kcal = getEnergy.apply(record).getInCalories() / 1000.0;
                            // One non-finite or negative value ends this metric without storing
                            // anything.
                            if (!Double.isFinite(kcal) || kcal < 0) {
                                done.run();
                                return;
                            }
                            // Repeated records with the same value are accepted. The comparison
                            // unboxes value, so it compares numbers, not references.
                            if (value == null) {
                                value = kcal;
                            } else if (value != kcal) {
                                // Conflicting values for the same interval are ambiguous.
                                done.run();
                                return;
                            }
                        }
                        try {
                            // The value is stored only when all records fit on one page, since a
                            // later page could hold a conflicting value.
                            if (value != null && response.getNextPageToken() == -1L) {
                                energy.put(key, value);
                            }
                        } catch (Exception ignored) {}
                        done.run();
                    }

                    @Override public void onError(HealthConnectException error) { done.run(); }
                });
        } catch (SecurityException | IllegalArgumentException error) {
            done.run();
        }
    }

    /**
     * Each read below reports separately, so one failure does not hide the other results.
     */
    @SuppressWarnings("deprecation")
    void refresh() {
        if (!hasPermissions()) {
            event("status", "Разреши чтение данных Health Connect в настройках");
            return;
        }
        HealthConnectManager manager = activity.getSystemService(HealthConnectManager.class);
        // Local midnight in the device's time zone, used as the start of the step and calorie
        // totals.
        Instant todayStart = LocalDate.now()
            .atStartOfDay(ZoneId.systemDefault())
            .toInstant();
        // 48 × 60 × 60 = 172800 seconds, so heart rate and oxygen look back two days.
        Instant historicalStart = Instant.now().minusSeconds(48 * 60 * 60);

        try {
            ReadRecordsRequestUsingFilters<HeartRateRecord> request = request(
                HeartRateRecord.class, historicalStart);
            manager.readRecords(
                request,
                activity.getMainExecutor(),
                new OutcomeReceiver<ReadRecordsResponse<HeartRateRecord>, HealthConnectException>() {
                    @Override public void onResult(ReadRecordsResponse<HeartRateRecord> response) {
                        HeartRateRecord.HeartRateSample latest = null;
                        for (HeartRateRecord record : response.getRecords()) {
                            for (HeartRateRecord.HeartRateSample sample : record.getSamples()) {
                                // Records are sorted newest first, but samples inside and across
                                // records are not, so every sample is scanned for the latest time.
                                if (latest == null || sample.getTime().isAfter(latest.getTime())) {
                                    latest = sample;
                                }
                            }
                        }
                        // A null event tells the page that no reading exists in the window.
                        if (latest != null) {
                            try {
                                event("heart", new JSONObject()
                                    .put("value", latest.getBeatsPerMinute())
                                    .put("time", latest.getTime().toString()));
                            } catch (Exception ignored) {}
                        } else event("heart", JSONObject.NULL);
                    }

                    @Override public void onError(HealthConnectException error) {
                        event("status", "Пульс недоступен: " + error.getMessage());
                    }
                });

            ReadRecordsRequestUsingFilters<OxygenSaturationRecord> oxygenRequest = request(
                OxygenSaturationRecord.class, historicalStart);
            manager.readRecords(
                oxygenRequest,
                activity.getMainExecutor(),
                new OutcomeReceiver<ReadRecordsResponse<OxygenSaturationRecord>, HealthConnectException>() {
                    @Override public void onResult(ReadRecordsResponse<OxygenSaturationRecord> response) {
                        OxygenSaturationRecord latest = null;
                        for (OxygenSaturationRecord record : response.getRecords()) {
                            // Keeps the record with the greatest time among the returned page.
                            if (latest == null || record.getTime().isAfter(latest.getTime())) {
                                latest = record;
                            }
                        }
                        if (latest != null) {
                            try {
                                event("oxygen", new JSONObject()
                                    .put("value", latest.getPercentage().getValue())
                                    .put("time", latest.getTime().toString()));
                            } catch (Exception ignored) {}
                        } else event("oxygen", JSONObject.NULL);
                    }

                    @Override public void onError(HealthConnectException error) {
                        event("status", "Кислород недоступен: " + error.getMessage());
                    }
                });

            // No end time is set, so the totals run from midnight onward.
            TimeInstantRangeFilter dailyFilter = new TimeInstantRangeFilter.Builder()
                .setStartTime(todayStart)
                .build();
            AggregateRecordsRequest<Long> stepsRequest = new AggregateRecordsRequest.Builder<Long>(dailyFilter)
                .addAggregationType(StepsRecord.STEPS_COUNT_TOTAL).build();
            manager.aggregate(stepsRequest, activity.getMainExecutor(),
                new OutcomeReceiver<AggregateRecordsResponse<Long>, HealthConnectException>() {
                    @Override public void onResult(AggregateRecordsResponse<Long> response) {
                        // A missing aggregate is reported as zero steps rather than null.
                        Long value = response.get(StepsRecord.STEPS_COUNT_TOTAL);
                        event("steps", value == null ? 0L : value);
                    }

                    @Override public void onError(HealthConnectException error) {
                        event("status", "Шаги недоступны: " + error.getMessage());
                    }
                });

            AggregateRecordsRequest<Energy> activeRequest = new AggregateRecordsRequest.Builder<Energy>(dailyFilter)
                .addAggregationType(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL).build();
            manager.aggregate(activeRequest, activity.getMainExecutor(),
                new OutcomeReceiver<AggregateRecordsResponse<Energy>, HealthConnectException>() {
                    @Override public void onResult(AggregateRecordsResponse<Energy> response) {
                        Energy value = response.get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL);
                        // Converts to kilocalories and rounds, so 123456 calories become 123.
                        event("activeKcal", value == null ? 0L
                            : Math.round(value.getInCalories() / 1000.0));
                    }

                    @Override public void onError(HealthConnectException error) {
                        event("status", "Активные калории недоступны: " + error.getMessage());
                    }
                });
        } catch (SecurityException error) {
            // Listed before RuntimeException because it is a subclass; it covers only synchronous
            // failures, while async failures go to each onError.
            event("status", "Нет разрешения Health Connect");
        } catch (RuntimeException error) {
            event("status", "Не удалось прочитать Health Connect: " + error.getMessage());
        }
    }

    /**
     * Open-ended range from since onward, taking the first page of up to 1000 records, newest
     * first.
     */
    private <T extends Record> ReadRecordsRequestUsingFilters<T> request(Class<T> type, Instant since) {
        // Open-ended from since onward, newest first, first page of up to 1000 records; the
        // callers still scan for the latest entry.
        return new ReadRecordsRequestUsingFilters.Builder<>(type)
            .setTimeRangeFilter(new TimeInstantRangeFilter.Builder().setStartTime(since).build())
            .setAscending(false)
            .setPageSize(1000)
            .build();
    }
}
