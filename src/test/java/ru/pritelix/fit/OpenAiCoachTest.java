/*
 * Drives the AI coach only through the bridge, as the page would, against the local servers that
 * StandInServers starts before each test. Answers arrive asynchronously as Kors.aiEvent calls,
 * which aiEvent picks by their running count. Each assertion therefore names the event number it
 * expects. Sign-in yields a status event and then a network check.
 */
package ru.pritelix.fit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandInServers;

/** The AI coach through the page's bridge, against the OpenAI API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OpenAiCoachTest {
    @Before public void servers() throws Exception {
        StandInServers.start();
    }

    /**
     * Sign-in opens a dialog whose custom view is the key field. The key is typed there and
     * confirmed with the positive button.
     */
    private static void signIn(Phone phone, String key) {
        phone.call("aiSignIn");
        Phone.idle();
        AlertDialog dialog = Phone.dialog("Вставь ключ API OpenAI (platform.openai.com → API keys)");
        EditText input = (EditText) ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getView();
        input.setText(key);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
    }

    private static JSONObject aiEvent(Phone phone, int count) throws Exception {
        return new JSONObject(phone.awaitKors("Kors.aiEvent", count).getString(0));
    }

    @Test public void signsInListsModelsAndAnswers() throws Exception {
        Phone phone = Phone.start();
        signIn(phone, "sk-test-key");
        assertTrue(new JSONObject((String) phone.call("aiStatus")).getBoolean("signedIn"));
        assertTrue(aiEvent(phone, 1).getJSONObject("status").getBoolean("signedIn"));
        assertTrue(aiEvent(phone, 2).getJSONObject("network").getBoolean("ok"));

        phone.call("aiModels");
        // The model list is event 3, after the two sign-in events.
        assertEquals("gpt-4o-mini", aiEvent(phone, 3).getJSONArray("models").getString(0));

        phone.call("aiAsk", "{\"model\":\"gpt-4o\",\"messages\":[{\"role\":\"system\",\"content\":\"Ты тренер\"},"
            + "{\"role\":\"user\",\"content\":\"Сколько подходов делать?\"}]}");
        // The answer shows that the request carried both messages, the last one intact.
        assertEquals("Прочитал сообщений: 2. Последнее: «Сколько подходов делать?».",
            aiEvent(phone, 4).getString("answer"));
        // A successful answer stores the model it used.
        assertEquals("gpt-4o", new JSONObject((String) phone.call("aiStatus")).getString("model"));
        phone.call("aiAsk", "{\"model\":\"gpt-none\",\"messages\":[{\"role\":\"user\",\"content\":\"Привет\"}]}");
        assertTrue(aiEvent(phone, 5).getString("error").contains("does not exist"));
        // A refused model leaves the stored model unchanged.
        assertEquals("gpt-4o", new JSONObject((String) phone.call("aiStatus")).getString("model"));
        phone.call("aiAsk", "{\"messages\":[{\"role\":\"user\",\"content\":\"Привет\"}]}");
        // A request without a model field still gets an answer.
        assertTrue(aiEvent(phone, 6).has("answer"));

        phone.call("aiDictate");
        Phone.idle();
        // Dictation starts the speech recognizer for a result. Of the two candidates returned,
        // only the first reaches Kors.voiceResult.
        ShadowActivity.IntentForResult voice = shadowOf(phone.activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
        shadowOf(phone.activity).receiveResult(voice.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
            RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("Сколько отдыхать", "Сколько отдых"))));
        assertEquals("Сколько отдыхать", phone.awaitKors("Kors.voiceResult", 1).getString(0));

        phone.call("aiSignOut");
        Phone.idle();
        assertEquals(false, new JSONObject((String) phone.call("aiStatus")).getBoolean("signedIn"));
    }

    @Test public void refusedKeyAndSilentHostReachThePage() throws Exception {
        Phone phone = Phone.start();
        signIn(phone, "not-a-key");
        JSONObject network = aiEvent(phone, 2).getJSONObject("network");
        assertEquals(false, network.getBoolean("ok"));
        // The server's refusal message reaches the network event after a fixed prefix.
        assertEquals("Ключ OpenAI не подошёл: Incorrect API key provided.", network.getString("error"));

        signIn(phone, "sk-test-key");
        // Signing in again adds events 3 and 4.
        assertTrue(aiEvent(phone, 4).getJSONObject("network").getBoolean("ok"));
        StandInServers.stop();
        // The servers are restarted in finally, so a failed assertion does not leave them stopped.
        try {
            phone.call("aiAsk", "{\"messages\":[{\"role\":\"user\",\"content\":\"Привет\"}]}");
            JSONObject error = aiEvent(phone, 5);
            assertTrue(error.toString(), error.getString("error").startsWith("Нет связи с OpenAI"));
        } finally {
            StandInServers.start();
        }
    }
}
