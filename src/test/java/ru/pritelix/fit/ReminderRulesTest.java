/*
 * Checks the rules that pick a reminder's text. ReminderReceiver.message takes a reminder id, a
 * JSON app state, a number (0 except in the recovery case) and the current time, and returns
 * either the text or null to stay quiet. The helpers build a state with one reminder toggled on
 * and a tone, plus a history of weekly sessions at a fixed hour. Every time is epoch millis built
 * in the system zone, so each case lands on the intended local day and hour on any machine.
 */
package ru.pritelix.fit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules behind the reminders: ReminderReceiver.message and TrainingReminderPlanner. */
public class ReminderRulesTest {
    /**
     * Both at() and the LocalDate arithmetic go through this one zone, so at(day, h) always maps
     * back to that same local day and hour h.
     */
    private static final ZoneId ZONE = ZoneId.systemDefault();
    // Wednesday 16 December 2026.
    private static final LocalDate WEDNESDAY = LocalDate.of(2026, 12, 16);
    /**
     * 60 × 60 × 1000 = 3,600,000 ms. It is each weekly session's length and the step the recovery
     * case uses to move time forward.
     */
    private static final long HOUR = 3_600_000L;

    /**
     * Turns a local day and a whole hour into epoch millis; for example, at(WEDNESDAY, 16) is
     * 16:00 local time on that Wednesday.
     */
    private static long at(LocalDate day, int hour) {
        return day.atTime(hour, 0).atZone(ZONE).toInstant().toEpochMilli();
    }

    /**
     * Only the key named by enabled is set to true, so state("food", …) leaves water switched off.
     * trainingLearningStartedAt is set to 09:00, 40 days before WEDNESDAY.
     */
    private static JSONObject state(String enabled, String tone) throws Exception {
        return new JSONObject().put("reminders", new JSONObject()
            .put("enabled", new JSONObject().put(enabled, true)).put("tone", tone)
            .put("trainingLearningStartedAt", at(WEDNESDAY.minusDays(40), 9)));
    }

    /** Sessions on the same weekday, one, two and three weeks before the given day. */
    private static JSONArray weekly(LocalDate day, int hour, String part) throws Exception {
        JSONArray sessions = new JSONArray();
        // Counting down from 3 adds the sessions oldest first: three, then two, then one week
        // back.
        for (int week = 3; week >= 1; week--) {
            long start = at(day.minusWeeks(week), hour);
            // Each session spans exactly HOUR and reports 60 minutes and 12 sets.
            sessions.put(new JSONObject().put("startedAt", start).put("endedAt", start + HOUR)
                .put("durationMinutes", 60).put("sets", 12).put("part", part));
        }
        return sessions;
    }

    @Test public void dailyRemindersFollowTheirToggleTheLogAndTheTone() throws Exception {
        long now = at(WEDNESDAY, 16);
        // With only food switched on, the water reminder is null, even though no water is logged.
        assertNull(ReminderReceiver.message("water", state("food", "calm"), 0, now));
        assertEquals("Сегодня вода ещё не записана. Добавь выпитый объём.",
            ReminderReceiver.message("water", state("water", "calm"), 0, now));
        // Same state as above except for the tone, and a different text comes back, so the tone
        // alone chooses between the two wordings.
        assertEquals("Верблюдом стал? Если пил воду — запиши объём.",
            ReminderReceiver.message("water", state("water", "spicy"), 0, now));
        // One log carries the same ISO date as now and one carries the day before; with them the
        // water reminder goes quiet.
        JSONObject logged = state("water", "calm").put("waterLogs",
            new JSONArray().put(new JSONObject().put("date", "2026-12-15")).put(new JSONObject().put("date", "2026-12-16")));
        assertNull(ReminderReceiver.message("water", logged, 0, now));
        // The evening reminder returns its text from a state that holds nothing but its toggle.
        assertEquals("Проверь дневник и итоги дня.", ReminderReceiver.message("evening", state("evening", "calm"), 0, now));
    }

    @Test public void trainingForecastsTodayOrTomorrowAndKeepsQuiet() throws Exception {
        // Three past Wednesdays at 18:00 with part "legs". Asked at 10:00 on a Wednesday, the text
        // forecasts today and names the hour, the weekday and the part.
        JSONObject evenings = state("training", "calm").put("completedSessions", weekly(WEDNESDAY, 18, "legs"));
        assertEquals("Около 18:00 у тебя обычно зал по средам. Похоже, в плане ноги. Проверь «Мою тренировку».",
            ReminderReceiver.message("training", evenings, 0, at(WEDNESDAY, 10)));
        // A workout dated today's ISO date makes the same forecast return null.
        evenings.put("workouts", new JSONArray().put(new JSONObject().put("date", WEDNESDAY.toString())));
        assertNull(ReminderReceiver.message("training", evenings, 0, at(WEDNESDAY, 10)));

        // Thursday sessions at 07:00 with an empty part. Asked at 20:00 on Wednesday, the text
        // looks ahead to tomorrow and has no part sentence, and the spicy tone adds its own
        // closing sentence.
        JSONObject mornings = state("training", "spicy").put("completedSessions", weekly(WEDNESDAY.plusDays(1), 7, ""));
        assertEquals("Около 07:00 у тебя обычно зал по четвергам. Если завтра снова рано в зал, приготовь форму сегодня."
            + " Утренний ты скажет спасибо.", ReminderReceiver.message("training", mornings, 0, at(WEDNESDAY, 20)));
        // A completed session from 02:00 to 03:00 that same Wednesday silences tomorrow's forecast
        // at 20:00.
        mornings.getJSONArray("completedSessions").put(new JSONObject().put("startedAt", at(WEDNESDAY, 2))
            .put("endedAt", at(WEDNESDAY, 3)));
        assertNull(ReminderReceiver.message("training", mornings, 0, at(WEDNESDAY, 20)));
    }

    @Test public void recoveryOnlyForTheLatestFinishedSession() throws Exception {
        long end = at(WEDNESDAY, 11);
        JSONObject state = state("training", "calm").put("completedSessions", new JSONArray()
            .put(new JSONObject().put("startedAt", end - HOUR).put("endedAt", end).put("durationMinutes", 45).put("sets", 12)));
        assertEquals("45 мин и 12 подходов позади. Сейчас время на воду, еду и отдых. "
            + "Следующая цель подождёт до твоего тренировочного дня.",
            ReminderReceiver.message("recovery", state, end, end + HOUR));
        // One hour after the end gives the message; 37 hours after gives null.
        assertNull(ReminderReceiver.message("recovery", state, end, end + 37 * HOUR));
        // A number one millisecond off the session's endedAt gives null, so only the session whose
        // end is passed in is answered.
        assertNull(ReminderReceiver.message("recovery", state, end - 1, end + HOUR));
        // While a session is marked active, recovery stays quiet even for a matching end.
        state.put("session", new JSONObject().put("active", true));
        assertNull(ReminderReceiver.message("recovery", state, end, end + HOUR));
    }
}
