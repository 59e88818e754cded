/*
 * Tests the rules under the watch link without the page, calling the listeners directly with the
 * app context. WatchCommandListener keeps a queue of commands that is read with peek and
 * acknowledge. WatchWorkoutResults checks each incoming result and treats a closed one as final.
 * WorkoutEnergyJournal publishes running totals as Data Layer items, and WatchHeartListener
 * appends samples to a CSV that it trims. All times are offsets from the one now taken when the
 * test instance is created.
 */
package ru.pritelix.fit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The rules the watch link rests on. */
@RunWith(RobolectricTestRunner.class)
public class WatchRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Fixed once per test, so a value like now + 31_000 keeps the same distance from now
     * throughout a test.
     */
    private final long now = System.currentTimeMillis();

    /**
     * Passes the action and its ts as UTF-8 JSON through receive on the action path.
     */
    private void command(String action, long ts) throws Exception {
        WatchCommandListener.receive(context, "/korsfit/action",
            new JSONObject().put("action", action).put("ts", ts).toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Acknowledges the head until peek returns null and counts the steps. The queue is left empty,
     * so each call counts only what was queued since the previous one.
     */
    private int queued() throws Exception {
        int count = 0;
        for (JSONObject head; (head = WatchCommandListener.peek(context)) != null; count++) {
            WatchCommandListener.acknowledge(context, head);
        }
        return count;
    }

    @Test public void commandsNeedASessionFreshOrderedTimesAndRoom() throws Exception {
        // With no session set, nothing is queued.
        command("start_set", now);
        assertEquals(0, queued());
        WatchCommandListener.setSession(context, now - 60_000);
        // Of these six commands, only one is queued. They carry a time 121 s back, a time 31 s
        // ahead, an action named jump, and three more at now or one millisecond before it.
        command("start_set", now - 121_000);
        command("start_set", now + 31_000);
        command("jump", now);
        command("finish_set", now);
        command("skip_rest", now);
        command("next_exercise", now - 1);
        assertEquals(1, queued());
        // Twenty commands with rising times, of which the queue keeps 16.
        for (int i = 1; i <= 20; i++) command("start_set", now + i);
        assertEquals(16, queued());
        WatchCommandListener.setSession(context, now);
        // With a session starting at now, a command 31 s earlier is not queued.
        command("end_warmup", now - 31_000);
        assertEquals(0, queued());
    }

    private boolean result(long session, String status, long end, double total, long from, long to) throws Exception {
        JSONObject value = new JSONObject().put("session", session).put("status", status);
        // end, total, from and to are added only when end is positive, so recording states carry
        // just session and status.
        if (end > 0) value.put("end", end).put("total", total).put("from", from).put("to", to);
        return WatchWorkoutResults.receive(context, WatchWorkoutResults.RESULT + session,
            value.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test public void resultsAreCheckedAndAClosedOneIsFinal() throws Exception {
        long s = now - 3_600_000;
        // A path outside RESULT is rejected.
        assertFalse(WatchWorkoutResults.receive(context, "/korsfit/other/" + s, "{}".getBytes()));
        // The session in the path (s + 1) differs from the one in the payload (s), so it is
        // rejected.
        assertFalse(WatchWorkoutResults.receive(context, WatchWorkoutResults.RESULT + (s + 1),
            new JSONObject().put("session", s).put("status", "recording").toString().getBytes()));
        // A session 31 days old is rejected, as is the status paused.
        assertFalse(result(now - 31L * 24 * 3_600_000, "recording", 0, 0, 0, 0));
        assertFalse(result(s, "paused", 0, 0, 0, 0));
        // Each rejected closed record differs from the one accepted below in one way: end equal to
        // the session start, total 20,001, from 3,001 ms before the session, or to 3,001 ms past
        // the end.
        assertFalse(result(s, "closed", s, 10, s, s + 1));
        assertFalse(result(s, "closed", now, 20_001, s, now));
        assertFalse(result(s, "closed", now, 100, s - 3_001, now));
        assertFalse(result(s, "closed", now, 100, s, now + 3_001));
        // The first recording state is accepted; the identical one after it is not.
        assertTrue(result(s, "recording", 0, 0, 0, 0));
        assertFalse(result(s, "recording", 0, 0, 0, 0));
        // After a closed result is accepted, a second closed one with total 150 is rejected, and
        // the stored total stays 100.
        assertTrue(result(s, "closed", now, 100, s, now));
        assertFalse(result(s, "closed", now, 150, s, now));
        assertEquals(100, new JSONArray(WatchWorkoutResults.stored(context)).getJSONObject(0).getDouble("total"), 0);
    }

    private JSONObject published(long session) throws Exception {
        DataItemBuffer items = Wearable.getDataClient(context).getDataItems(
            Uri.parse("wear://*" + WorkoutEnergyJournal.RESULT + session), DataClient.FILTER_LITERAL).getResult();
        // Returns the first item's JSON, or null when nothing was published.
        for (DataItem item : items) return new JSONObject(new String(item.getData(), StandardCharsets.UTF_8));
        return null;
    }

    @Test public void journalKeepsContinuingTotalsAndClosesOnce() throws Exception {
        // Clears the singleton so the journal starts empty and no state from another test carries
        // over.
        ReflectionHelpers.setStaticField(WorkoutEnergyJournal.class, "instance", null);
        WorkoutEnergyJournal journal = WorkoutEnergyJournal.get(context);
        long s = now - 600_000;
        // Closing before begin publishes nothing.
        journal.close(s, now);
        assertNull(published(s));
        // begin returns true and publishes a recording state.
        assertTrue(journal.begin(s));
        assertEquals("recording", published(s).getString("status"));
        // Of these nine checkpoints, the closed record keeps total 44 and to s + 34,000, the
        // values of the last checkpoint flagged true. The unflagged 80 at s + 90,000, which lies
        // past the close time, does not replace them.
        journal.checkpoint(s, s - 3_001, s + 10_000, 5, false);
        journal.checkpoint(s, s, s + 10_000, 10, false);
        journal.checkpoint(s, s, s + 14_000, 12, false);
        journal.checkpoint(s, s + 1, s + 20_000, 30, false);
        journal.checkpoint(s, s, s + 20_000, 9, true);
        journal.checkpoint(s, s, s + 20_000, Double.NaN, true);
        journal.checkpoint(s, s, s + 30_000, 40, false);
        journal.checkpoint(s, s, s + 34_000, 44, true);
        journal.checkpoint(s, s, s + 90_000, 80, false);
        journal.close(s, s + 60_000);
        JSONObject closed = published(s);
        assertEquals("closed", closed.getString("status"));
        assertEquals(44, closed.getDouble("total"), 0);
        assertEquals(s + 34_000, closed.getLong("to"));
        assertFalse(journal.unfinished(s));
        // A second close republishes nothing new, and begin returns false once the session is
        // closed.
        journal.close(s, s + 90_000);
        assertEquals(closed.toString(), published(s).toString());
        assertFalse(journal.begin(s));
    }

    private static MessageEvent heart(JSONObject payload) {
        byte[] data = payload.toString().getBytes(StandardCharsets.UTF_8);
        // A MessageEvent on WatchHeartListener.PATH from node "watch" that carries the payload as
        // UTF-8.
        return new MessageEvent() {
            @Override public int getRequestId() { return 0; }
            @Override public String getPath() { return WatchHeartListener.PATH; }
            @Override public String getSourceNodeId() { return "watch"; }
            @Override public byte[] getData() { return data; }
        };
    }

    @Test public void heartSamplesAreBoundedAndTheCsvKeepsItsNewerHalf() throws Exception {
        File csv = new File(context.getFilesDir(), "watch-heart.csv");
        StringBuilder old = new StringBuilder();
        while (old.length() <= 2_000_000) old.append(now - 100_000).append(",70\n");
        Files.writeString(csv.toPath(), old);
        // Of these five samples, only bpm 90 and bpm 92 are written. The bpm 90 line drops its
        // kcal of 20,000 and keeps only ts and bpm.
        WatchHeartListener.accept(context, heart(new JSONObject().put("bpm", 29).put("ts", now)));
        WatchHeartListener.accept(context, heart(new JSONObject().put("bpm", 80).put("ts", now - 121_000)));
        WatchHeartListener.accept(context, heart(new JSONObject().put("bpm", 90).put("ts", now - 20)
            .put("kcal", 20_000).put("since", now - 1000)));
        WatchHeartListener.accept(context, heart(new JSONObject().put("bpm", 91).put("ts", now - 20)));
        WatchHeartListener.accept(context, heart(new JSONObject().put("bpm", 92).put("ts", now - 10)
            .put("kcal", 12.5).put("since", now - 1000).put("session", 7)));
        String kept = Files.readString(csv.toPath());
        // After writing, the file is under 1,100,000 characters and still starts on a whole old
        // line, so it was cut at a line boundary.
        assertTrue(kept.length() < 1_100_000 && kept.startsWith((now - 100_000) + ",70\n"));
        assertTrue(kept, kept.endsWith("\n" + (now - 20) + ",90\n" + (now - 10) + ",92,12.5," + (now - 1000) + ",7\n"));
        // samplesSince(now − 50) returns just the two new samples; the second carries kcal, since
        // and session after ts and bpm.
        assertEquals("[[" + (now - 20) + ",90],[" + (now - 10) + ",92,12.5," + (now - 1000) + ",7]]",
            WatchHeartListener.samplesSince(context, now - 50));
    }
}
