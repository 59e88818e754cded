/*
 * Checks the activity shell around the page. It covers the asset page and its version answer,
 * theme and haptic calls, and back presses handed to the page. It also checks that the
 * WebChromeClient turns JS prompt, confirm and alert calls into AlertDialogs, found by their
 * message through Phone.dialog, whose buttons settle the given JsResult objects.
 */
package ru.pritelix.fit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app shell around the page. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    @Test public void loadsThePageBindsTheBridgeAndAnswersItsDialogs() {
        Phone phone = Phone.start();
        // The page is loaded from the APK's assets.
        assertEquals("file:///android_asset/index.html", phone.page.getLastLoadedUrl());
        assertEquals("0.15.5", phone.call("appVersion"));

        // uiTheme(true, "#FAFAFA") gives the WebView's parent an opaque background of 0xFFFAFAFA,
        // with full alpha added to the six-digit colour.
        phone.call("uiTheme", true, "#FAFAFA");
        phone.call("haptic", "confirm");
        Phone.idle();
        View root = (View) phone.web.getParent();
        assertEquals(0xFFFAFAFA, ((ColorDrawable) root.getBackground()).getColor());
        // "confirm" is performed on the WebView as HapticFeedbackConstants.CONFIRM.
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(phone.web).lastHapticFeedbackPerformed());

        // Back is handed to the page as a single Kors.back call, and the activity does not finish.
        phone.activity.onBackPressed();
        assertEquals(1, phone.page.calls("Kors.back").size());
        assertFalse(phone.activity.isFinishing());

        WebChromeClient chrome = phone.page.getWebChromeClient();
        List<JsResult> answered = new ArrayList<>();
        // The receiver passed in collects every settled result into answered.
        JsPromptResult prompt = new JsPromptResult(answered::add);
        chrome.onJsPrompt(phone.web, "file:///android_asset/index.html", "Код от тренера", "", prompt);
        AlertDialog dialog = Phone.dialog("Код от тренера");
        ((EditText) ((ShadowAlertDialog) Shadow.extract(dialog)).getView()).setText("TRAINER1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals("TRAINER1", prompt.getStringResult());

        JsResult confirm = new JsResult(answered::add);
        chrome.onJsConfirm(phone.web, "file:///android_asset/index.html", "Удалить фото?", confirm);
        // The negative button cancels the confirm.
        Phone.dialog("Удалить фото?").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertTrue(shadowOf(confirm).wasCancelled());

        JsResult alert = new JsResult(answered::add);
        chrome.onJsAlert(phone.web, "file:///android_asset/index.html", "Готово", alert);
        // Cancelling the alert dialog still confirms its result: getResult is true and the result
        // reaches answered.
        Phone.dialog("Готово").cancel();
        Phone.idle();
        assertTrue(answered.contains(alert) && alert.getResult());
    }
}
