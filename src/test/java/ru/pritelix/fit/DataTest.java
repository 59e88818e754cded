package ru.pritelix.fit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The page's saved state, its photos and the photos it picks or shoots. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
    @Test public void stateAndPhotosSurvive() throws Exception {
        Phone phone = Phone.start();
        String state = "{\"meals\":[{\"date\":\"2026-12-17\",\"text\":\"гречка\"}]}";
        assertTrue((Boolean) phone.call("saveState", state));
        assertFalse((Boolean) phone.call("saveState", "{broken"));
        File file = new File(phone.activity.getFilesDir(), "korsfit-state.json");
        assertEquals(state, Files.readString(file.toPath()));
        assertEquals(state, Phone.start().call("loadState"));

        byte[] jpeg = Jpeg.plain(40, 30, 0x3366CC);
        String ref = (String) phone.call("storePhoto", Jpeg.dataUrl(jpeg));
        assertTrue(ref, ref.matches("photo:[a-f0-9-]{36}"));
        String read = (String) phone.call("readPhoto", ref);
        assertArrayEquals(jpeg, Base64.getDecoder().decode(read.substring("data:image/jpeg;base64,".length())));
        assertTrue((Boolean) phone.call("deletePhoto", ref));
        assertEquals("", phone.call("readPhoto", ref));
    }

    @Test public void photoRefusals() {
        Phone phone = Phone.start();
        assertEquals("", phone.call("storePhoto", "data:image/png;base64,iVBORw0KGgo="));
        assertEquals("", phone.call("storePhoto", Jpeg.dataUrl("not a jpeg".getBytes())));
        byte[] big = Arrays.copyOf(Jpeg.plain(8, 8, 0), 5 * 1024 * 1024 + 1);
        assertEquals("", phone.call("storePhoto", Jpeg.dataUrl(big)));
        assertEquals("", phone.call("readPhoto", "photo:../korsfit-state"));
        assertFalse((Boolean) phone.call("deletePhoto", "photo:../../databases/x"));
    }

    private static final class Params extends WebChromeClient.FileChooserParams {
        private final boolean capture;
        Params(boolean capture) { this.capture = capture; }
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return capture; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    @Test public void cameraAndGalleryResultsReachThePage() throws Exception {
        Phone phone = Phone.start();
        ShadowActivity activity = shadowOf(phone.activity);
        WebChromeClient chrome = phone.page.getWebChromeClient();
        List<Uri[]> chosen = new ArrayList<>();
        ValueCallback<Uri[]> upload = chosen::add;

        chrome.onShowFileChooser(phone.web, upload, new Params(true));
        ShadowActivity.IntentForResult camera = activity.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // The camera app writes its shot through the URI it was handed.
        try (OutputStream out = phone.activity.getContentResolver().openOutputStream(output)) {
            out.write(Jpeg.plain(20, 20, 0xFF0000));
        }
        activity.receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, chosen.get(0));

        chrome.onShowFileChooser(phone.web, upload, new Params(false));
        ShadowActivity.IntentForResult gallery = activity.getNextStartedActivityForResult();
        // The gallery returns its picks as ClipData (parseResult needs the WebView engine, which
        // the host lacks); the page gets four of five.
        ClipData picks = ClipData.newRawUri("", Uri.parse("content://media/images/1"));
        for (int i = 2; i <= 5; i++) picks.addItem(new ClipData.Item(Uri.parse("content://media/images/" + i)));
        Intent pickedIntent = new Intent();
        pickedIntent.setClipData(picks);
        activity.receiveResult(gallery.intent, Activity.RESULT_OK, pickedIntent);
        assertEquals(4, chosen.get(1).length);
        assertEquals(Uri.parse("content://media/images/4"), chosen.get(1)[3]);

        chrome.onShowFileChooser(phone.web, upload, new Params(true));
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen.get(2));
    }
}
