/*
 * Stand-in for Health Connect, a host service that Robolectric lacks (getSystemService gives
 * null): the host gets a HealthConnectManager whose readRecords and aggregate answer from records
 * held in memory, which a run or a test puts there as other apps would (insert). Reads honour the
 * record type, the time range, the data-origin filter, the order, the page size and the app's
 * read permissions; aggregate sums STEPS_COUNT_TOTAL and ACTIVE_CALORIES_TOTAL over the range,
 * each interval record prorated by its overlap. Only the members that HealthMetrics calls.
 */
package stubs;

import android.app.SystemServiceRegistry;
import android.content.Context;
import android.content.pm.PackageManager;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.ReadRecordsRequest;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.InstantRecord;
import android.health.connect.datatypes.IntervalRecord;
import android.health.connect.datatypes.OxygenSaturationRecord;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.TotalCaloriesBurnedRecord;
import android.health.connect.datatypes.units.Energy;
import android.os.OutcomeReceiver;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(HealthConnectManager.class)
public class HealthConnectHost {
    private static final List<Record> records = new CopyOnWriteArrayList<>();
    private static final Map<Class<?>, String> READ = Map.of(
            HeartRateRecord.class, "android.permission.health.READ_HEART_RATE",
            OxygenSaturationRecord.class, "android.permission.health.READ_OXYGEN_SATURATION",
            StepsRecord.class, "android.permission.health.READ_STEPS",
            ActiveCaloriesBurnedRecord.class, "android.permission.health.READ_ACTIVE_CALORIES_BURNED",
            TotalCaloriesBurnedRecord.class, "android.permission.health.READ_TOTAL_CALORIES_BURNED",
            ExerciseSessionRecord.class, "android.permission.health.READ_EXERCISE");

    private static Object owner;

    @RealObject private HealthConnectManager real;

    /** Records written by other apps (or by this one, with its own package as the origin). */
    public static void insert(Record... added) {
        fresh().addAll(List.of(added));
    }

    /** Each Robolectric application runs on a fresh device: earlier records are gone. */
    private static synchronized List<Record> fresh() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            records.clear();
        }
        return records;
    }

    private Context context() {
        return ReflectionHelpers.getField(real, "mContext");
    }

    /** Null when the app may read this type, else the error that Health Connect reports. */
    private HealthConnectException refused(Class<?> type) {
        return context().checkSelfPermission(READ.get(type)) == PackageManager.PERMISSION_GRANTED
                ? null : new HealthConnectException(HealthConnectException.ERROR_SECURITY,
                        "Caller doesn't have " + READ.get(type));
    }

    private static Instant time(Record record, boolean end) {
        if (record instanceof InstantRecord instant) return instant.getTime();
        IntervalRecord interval = (IntervalRecord) record;
        return end ? interval.getEndTime() : interval.getStartTime();
    }

    /** The share of the record inside [from, to): 1 for an instant inside it, 0 outside. */
    private static double overlap(Record record, TimeInstantRangeFilter range) {
        long from = range.getStartTime() == null ? Long.MIN_VALUE : range.getStartTime().toEpochMilli();
        long to = range.getEndTime() == null ? Long.MAX_VALUE : range.getEndTime().toEpochMilli();
        long start = time(record, false).toEpochMilli(), end = time(record, true).toEpochMilli();
        if (start == end) return start >= from && start < to ? 1 : 0;
        long inside = Math.min(end, to) - Math.max(start, from);
        return inside <= 0 ? 0 : inside / (double) (end - start);
    }

    private static boolean fromOrigins(Record record, Set<DataOrigin> origins) {
        return origins.isEmpty() || origins.contains(record.getMetadata().getDataOrigin());
    }

    @Implementation
    protected <T extends Record> void readRecords(ReadRecordsRequest<T> request, Executor executor,
            OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException> callback) {
        // This handles only filter-based requests with a TimeInstantRangeFilter. A request by
        // record ids, or one with a LocalTimeRangeFilter, fails here with a ClassCastException,
        // whereas Health Connect accepts both.
        ReadRecordsRequestUsingFilters<T> filters = (ReadRecordsRequestUsingFilters<T>) request;
        Class<T> type = filters.getRecordType();
        HealthConnectException refused = refused(type);
        if (refused != null) {
            executor.execute(() -> callback.onError(refused));
            return;
        }
        TimeInstantRangeFilter range = (TimeInstantRangeFilter) filters.getTimeRangeFilter();
        List<T> found = new ArrayList<>();
        for (Record record : fresh()) {
            if (type.isInstance(record) && fromOrigins(record, filters.getDataOrigins())
                    && overlap(record, range) > 0) found.add(type.cast(record));
        }
        found.sort(Comparator.comparing(record -> time(record, false)));
        if (!filters.isAscending()) Collections.reverse(found);
        int size = filters.getPageSize();
        // The page token given back is just the page size, and the page token of a later request
        // is never read. A follow-up read therefore returns the first page again. Health Connect
        // instead gives a token that continues where the last page ended.
        ReadRecordsResponse<T> page = found.size() <= size
                ? new ReadRecordsResponse<>(found, -1)
                : new ReadRecordsResponse<>(new ArrayList<>(found.subList(0, size)), size);
        executor.execute(() -> callback.onResult(page));
    }

    @Implementation
    protected <T> void aggregate(AggregateRecordsRequest<T> request, Executor executor,
            OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException> callback) {
        TimeInstantRangeFilter range = (TimeInstantRangeFilter) request.getTimeRangeFilter();
        Map<Integer, AggregateResult<?>> results = new HashMap<>();
        for (AggregationType<T> aggregation : request.getAggregationTypes()) {
            // Any aggregation other than the steps total is summed as active calories and checked
            // against that permission. Health Connect instead computes each type it supports on
            // its own terms, such as heart-rate averages or total calories.
            Class<? extends Record> type = aggregation == StepsRecord.STEPS_COUNT_TOTAL
                    ? StepsRecord.class : ActiveCaloriesBurnedRecord.class;
            HealthConnectException refused = refused(type);
            if (refused != null) {
                executor.execute(() -> callback.onError(refused));
                return;
            }
            double sum = 0;
            boolean any = false;
            for (Record record : fresh()) {
                double share = overlap(record, range);
                if (!type.isInstance(record) || share <= 0
                        || !fromOrigins(record, request.getDataOriginsFilters())) continue;
                any = true;
                sum += share * (record instanceof StepsRecord steps ? steps.getCount()
                        : ((ActiveCaloriesBurnedRecord) record).getEnergy().getInCalories());
            }
            if (any) results.put(aggregation.getAggregationTypeIdentifier(), new AggregateResult<>(
                    type == StepsRecord.class ? (Object) Math.round(sum) : Energy.fromCalories(sum)));
        }
        AggregateRecordsResponse<T> response = new AggregateRecordsResponse<>(results);
        executor.execute(() -> callback.onResult(response));
    }

    /** Makes getSystemService(HealthConnectManager.class) answer on the Robolectric host. */
    @Implements(className = "android.health.connect.HealthServicesInitializer", isInAndroidSdk = false)
    public static class Installer {
        @Implementation
        protected static void registerServiceWrappers() {
            SystemServiceRegistry.registerContextAwareService(Context.HEALTHCONNECT_SERVICE,
                    HealthConnectManager.class,
                    (SystemServiceRegistry.ContextAwareServiceProducerWithoutBinder<HealthConnectManager>)
                    context -> ReflectionHelpers.callConstructor(HealthConnectManager.class,
                            ClassParameter.from(Context.class, context),
                            ClassParameter.from(IHealthConnectService.class,
                                    new IHealthConnectService.Default())));
        }
    }
}
