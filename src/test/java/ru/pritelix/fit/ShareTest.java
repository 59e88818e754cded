/*
 * Checks the bridge calls that leave the app. Each call is followed by Phone.idle, and then the
 * next intent is taken from ShadowActivity's queue of started activities, in the order they were
 * started. Mail, sharing and links are read that way, and copied text is read back from the
 * ClipboardManager.
 */
package ru.pritelix.fit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Mail, share, links and the clipboard. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Test public void intentsStartAndTextReachesTheClipboard() {
        Phone phone = Phone.start();
        ShadowActivity started = shadowOf(phone.activity);
        phone.call("openFeedback");
        Phone.idle();
        Intent feedback = started.getNextStartedActivity();
        // Feedback opens a SENDTO intent carrying a mailto address and nothing more.
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto:feedback@fitapp.example", feedback.getDataString());

        phone.call("composeEmail", "Идея", "Добавьте таймер");
        Phone.idle();
        Intent mail = started.getNextStartedActivity();
        assertEquals("Добавьте таймер", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The subject and body are Uri.encode'd into the mailto query, and the body is also put in
        // EXTRA_TEXT.
        assertEquals("mailto:feedback@fitapp.example?subject=" + Uri.encode("Идея") + "&body="
            + Uri.encode("Добавьте таймер"), mail.getDataString());

        phone.call("shareText", "KORS FIT", "Итоги дня");
        Phone.idle();
        Intent chooser = started.getNextStartedActivity();
        // The chooser wraps the send intent in EXTRA_INTENT; this typed getParcelableExtra
        // overload needs API 33.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Итоги дня", send.getStringExtra(Intent.EXTRA_TEXT));

        // Two links are opened, but only the https one starts an activity. The queue is empty
        // afterwards, so the http link started nothing.
        phone.call("openLink", "http://fitapp.example");
        phone.call("openLink", "https://fitapp.example/help");
        Phone.idle();
        Intent link = started.getNextStartedActivity();
        assertEquals("https://fitapp.example/help", link.getDataString());
        assertNull(started.getNextStartedActivity());

        phone.call("copyText", "Итоги дня");
        Phone.idle();
        ClipboardManager clipboard = phone.activity.getSystemService(ClipboardManager.class);
        // The copied text is the first item of the primary clip.
        assertEquals("Итоги дня", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
