/*
 * Builds Russian-language workout reminder texts from a history of session start times. Both
 * public methods first reduce the sessions to the earliest start of each local date in the last
 * four weeks (trainingDays). Then forecast decides whether a date's weekday is trained often
 * enough, weighting recent weeks more, and yields a half-hour-rounded median start time plus any
 * recurring body part. message chooses between a reminder for today and one for tomorrow, and
 * compose renders it; recoveryMessage sums up a finished workout and says whether the rhythm
 * points to training the day after tomorrow. The class keeps no state, and the zone decides where
 * each day begins and ends.
 */
package ru.pritelix.fit;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class TrainingReminderPlanner {

    /**
     * Both arrays are indexed Monday=0 through Sunday=6, which matches getDayOfWeek().getValue() -
     * 1 in compose.
     */
    private static final String[] WEEKDAYS = {
            "в понедельник", "во вторник", "в среду", "в четверг",
            "в пятницу", "в субботу", "в воскресенье"
    };

    private static final String[] REPEATING = {
            "по понедельникам", "по вторникам", "по средам", "по четвергам",
            "по пятницам", "по субботам", "по воскресеньям"
    };

    private static final long DAY_MS = 86_400_000L;

    private TrainingReminderPlanner() {
    }

    public static String message(
            List<Session> sessions,
            long monitoringSince,
            long nowMillis,
            ZoneId zone,
            boolean cheeky,
            boolean trainedToday) {
        // No text until monitoring began at least seven days ago and not in the future; null means
        // no reminder.
        if (monitoringSince <= 0L || monitoringSince > nowMillis
                || nowMillis - monitoringSince < 7 * DAY_MS) {
            return null;
        }

        LocalDate today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate();
        TreeMap<LocalDate, Session> days = trainingDays(sessions, monitoringSince, nowMillis, zone);
        // A single training day gives no rhythm and no gaps to measure.
        if (days.size() < 2) {
            return null;
        }

        Forecast todayForecast = forecast(today, days, zone);
        // A reminder for today needs a start of 10:30 (630 minutes) or later and no workout yet
        // today. Yesterday must also be free of training, unless the median gap is at most one
        // day, as for someone who trains daily.
        if (todayForecast != null
                && todayForecast.minute >= 10 * 60 + 30
                && !trainedToday
                && (!days.containsKey(today.minusDays(1))
                || typicalGap(days) <= 1)) {
            return compose(todayForecast, false, cheeky, today);
        }

        // Failing that, an early start tomorrow (before 10:30) produces an evening prompt to
        // prepare today.
        Forecast tomorrowForecast = forecast(today.plusDays(1), days, zone);
        if (tomorrowForecast != null && tomorrowForecast.minute < 10 * 60 + 30) {
            return compose(tomorrowForecast, true, cheeky, today);
        }
        return null;
    }

    public static String recoveryMessage(
            List<Session> sessions,
            long monitoringSince,
            long nowMillis,
            ZoneId zone,
            boolean cheeky,
            Recovery recovery) {
        // The workout must have ended in the last 36 hours and not in the future, and have lasted
        // at least 10 minutes with at least one set.
        if (recovery == null || monitoringSince <= 0L || monitoringSince > nowMillis
                || nowMillis - monitoringSince < 7 * DAY_MS
                || recovery.endedAt > nowMillis || nowMillis - recovery.endedAt > 36 * 3_600_000L
                || recovery.durationMinutes < 10 || recovery.sets < 1) {
            return null;
        }
        TreeMap<LocalDate, Session> days = trainingDays(sessions, monitoringSince, nowMillis, zone);
        LocalDate today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate();
        String fact = recovery.durationMinutes + " мин и "
                + recovery.sets + " " + countedSets(recovery.sets) + " позади. ";
        String eat = cheeky
                ? "Сейчас вода, еда и отдых — штанга справится без тебя. "
                : "Сейчас время на воду, еду и отдых. ";
        // The rest-day hint appears only when tomorrow has no forecast and the day after tomorrow
        // has one. For example, with a Mon/Wed rhythm and a workout finished on Monday, Tuesday
        // gives null and Wednesday gives a forecast.
        String next = (days.size() < 2 || forecast(today.plusDays(1), days, zone) != null
                || forecast(today.plusDays(2), days, zone) == null)
                ? "Следующая цель подождёт до твоего тренировочного дня."
                : "Послезавтра по твоему ритму снова зал — выберем следующую цель.";
        return fact + eat + next;
    }

    // Keeps the earliest session of each day within the last four weeks.
    private static TreeMap<LocalDate, Session> trainingDays(
            List<Session> sessions, long monitoringSince, long nowMillis, ZoneId zone) {
        TreeMap<LocalDate, Session> days = new TreeMap<>();
        // The window starts at whichever is later: the start of monitoring or 28 days ago.
        long from = Math.max(monitoringSince, nowMillis - 28 * DAY_MS);
        if (sessions != null) {
            for (Session session : sessions) {
                if (session == null || session.startedAt() < from || session.startedAt() > nowMillis) {
                    continue;
                }
                LocalDate date = Instant.ofEpochMilli(session.startedAt()).atZone(zone).toLocalDate();
                Session previous = days.get(date);
                // The earliest start of the date wins; on equal times the first one seen is kept.
                if (previous == null || session.startedAt() < previous.startedAt()) {
                    days.put(date, session);
                }
            }
        }
        return days;
    }

    private static Forecast forecast(LocalDate day, TreeMap<LocalDate, Session> days, ZoneId zone) {
        Map<DayOfWeek, Double> weights = new HashMap<>();
        List<Session> weekday = new ArrayList<>();
        // Each training day adds its weight to its weekday's total. For example, Mondays 0, 7 and
        // 14 days before the target give 1 + 0.72 + 0.5184 = 2.2384. Days after the target get
        // exponent 0, so weight 1.
        for (Map.Entry<LocalDate, Session> entry : days.entrySet()) {
            // Older weeks count less: the weight decays by 0.72 per week.
            double weight = Math.pow(0.72,
                    Math.max(0, ChronoUnit.DAYS.between(entry.getKey(), day)) / 7.0);
            weights.merge(entry.getKey().getDayOfWeek(), weight, Double::sum);
            if (entry.getKey().getDayOfWeek() == day.getDayOfWeek()) {
                weekday.add(entry.getValue());
            }
        }
        double target = weights.getOrDefault(day.getDayOfWeek(), 0.0);
        double strongestDay = weights.values().stream().mapToDouble(Double::doubleValue).max().orElse(0.0);
        // The target weekday needs a total of at least 0.55 and at least 45% of the strongest
        // weekday. A single matching day two weeks back gives 0.72² = 0.5184, so no forecast; one
        // week back gives 0.72, which passes.
        if (weekday.isEmpty() || target < 0.55 || target < strongestDay * 0.45) {
            return null;
        }

        List<Integer> minutes = new ArrayList<>();
        Map<String, Integer> parts = new HashMap<>();
        for (Session session : weekday) {
            LocalDateTime local = Instant.ofEpochMilli(session.startedAt()).atZone(zone).toLocalDateTime();
            minutes.add(local.getHour() * 60 + local.getMinute());
            String part = session.part() == null ? "" : session.part();
            if (List.of("chest", "back", "legs").contains(part)) {
                parts.merge(part, 1, Integer::sum);
            }
        }
        minutes.sort(Integer::compareTo);
        // For an odd count this takes the middle value; for an even count it averages the two
        // middle values with integer division. For example, 08:10 (490) and 08:50 (530) give 510.
        int median = minutes.get(minutes.size() / 2);
        if (minutes.size() % 2 == 0) {
            median = (minutes.get(minutes.size() / 2 - 1) + median) / 2;
        }
        // Rounds to the nearest half hour, with .5 rounding up, and clamps to 0..1439. For
        // example, 525 → 17.5 → 18 → 540 (09:00), and 1430 → 1440 → clamped to 1439 (23:59).
        median = Math.min(23 * 60 + 59, Math.max(0, (int) Math.round(median / 30.0) * 30));
        // A part counts only if it appears on at least two of the matching days; otherwise the
        // part is empty and the text asks the user to check the plan.
        String repeatingPart = parts.entrySet().stream()
                .filter(entry -> entry.getValue() >= 2)
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse("");
        return new Forecast(day, median, weekday.size(), repeatingPart);
    }

    /**
     * Returns the median gap in days between consecutive training days, taking the upper middle
     * for an even count, or 7 when there is only one day.
     */
    private static int typicalGap(TreeMap<LocalDate, Session> days) {
        List<Integer> gaps = new ArrayList<>();
        LocalDate previous = null;
        for (LocalDate day : days.keySet()) {
            if (previous != null) {
                gaps.add((int) ChronoUnit.DAYS.between(previous, day));
            }
            previous = day;
        }
        gaps.sort(Integer::compareTo);
        return gaps.isEmpty() ? 7 : gaps.get(gaps.size() / 2);
    }

    /**
     * Picks the Russian plural form: 11–14 → подходов, ending 1 → подход, ending 2–4 → подхода,
     * anything else → подходов. For example, 21 → подход, 12 → подходов, 23 → подхода.
     */
    private static String countedSets(int value) {
        int mod100 = value % 100;
        int mod10 = value % 10;
        if (mod100 >= 11 && mod100 <= 14) {
            return "подходов";
        }
        if (mod10 == 1) {
            return "подход";
        }
        return mod10 >= 2 && mod10 <= 4 ? "подхода" : "подходов";
    }

    private static String compose(
            Forecast forecast, boolean tomorrow, boolean cheeky, LocalDate today) {
        int weekday = forecast.date.getDayOfWeek().getValue() - 1;
        String time = String.format(Locale.ROOT, "%02d:%02d",
                forecast.minute / 60, forecast.minute % 60);
        String partName = switch (forecast.part) {
            case "chest" -> "грудь";
            case "back" -> "спина";
            case "legs" -> "ноги";
            default -> "";
        };
        // Two or more matching days get the habitual phrasing; a single one refers back to that
        // last time.
        String opening = forecast.repeats >= 2
                ? "Около " + time + " у тебя обычно зал " + REPEATING[weekday] + ". "
                : "В прошлый раз " + WEEKDAYS[weekday] + " ты начал около " + time + ". ";
        String plan = partName.isEmpty()
                ? "Проверь план в «Моей тренировке»."
                : "Похоже, в плане " + partName + ". Проверь «Мою тренировку».";
        if (tomorrow) {
            String reason = "Если завтра снова рано в зал, приготовь форму сегодня.";
            String close = cheeky
                    ? " Утренний ты скажет спасибо."
                    : "";
            return opening + reason + close;
        }
        // The cheeky line rotates by epoch day mod 3, so it stays the same within a day; floorMod
        // keeps the index non-negative for dates before 1970.
        String detail = cheeky
                ? new String[]{
                "Не заставляй штангу скучать.",
                "Гантели сами себя не поднимут.",
                "Зал не обязан тебя искать."
        }[Math.floorMod(today.toEpochDay(), 3)]
                : "";
        return opening + plan + (detail.isEmpty() ? "" : " " + detail);
    }

    /**
     * startedAt is epoch milliseconds; part only matters when it is chest, back or legs.
     */
    public record Session(long startedAt, String part) {}

    /**
     * endedAt is epoch milliseconds and is checked against nowMillis.
     */
    public record Recovery(long endedAt, int durationMinutes, int sets) {}

    /**
     * minute counts minutes after local midnight; repeats is the number of training days on the
     * same weekday.
     */
    private record Forecast(LocalDate date, int minute, int repeats, String part) {}
}
