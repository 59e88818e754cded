package ru.pritelix.fit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Backup to a chosen document, restore from it, and the coach context. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /** The user picks a document in the system's picker; the app gets its URI back. */
    private static File choose(Phone phone, String action, File document) {
        ShadowActivity activity = shadowOf(phone.activity);
        ShadowActivity.IntentForResult picker = activity.getNextStartedActivityForResult();
        assertEquals(action, picker.intent.getAction());
        activity.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        return document;
    }

    private static String toast(int count) {
        Phone.until(() -> ShadowToast.shownToastCount() >= count);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test public void backupIsWrittenAndRestored() throws Exception {
        Phone phone = Phone.start();
        byte[] jpeg = Jpeg.plain(16, 16, 0x00AA00);
        String ref = (String) phone.call("storePhoto", Jpeg.dataUrl(jpeg));
        String state = new JSONObject().put("photos", new org.json.JSONArray()
            .put(new JSONObject().put("ref", ref))).toString();
        phone.call("exportBackup", state);
        File zip = choose(phone, Intent.ACTION_CREATE_DOCUMENT, File.createTempFile("backup", ".zip"));
        assertEquals("Копия данных и фотографий сохранена", toast(1));
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        assertEquals(List.of("state.json", "photos/" + ref.substring(6) + ".jpg"), names);

        phone.call("deletePhoto", ref);
        phone.call("importBackup");
        choose(phone, Intent.ACTION_OPEN_DOCUMENT, zip);
        assertEquals(state, phone.awaitKors("Kors.importBackup", 1).getString(0));
        assertEquals("", phone.call("readPhoto", ref));
        assertTrue((Boolean) phone.call("commitRestorePhotos"));
        String read = (String) phone.call("readPhoto", ref);
        assertArrayEquals(jpeg, Base64.getDecoder().decode(read.substring(23)));

        File plain = File.createTempFile("state", ".json");
        Files.writeString(plain.toPath(), "{\"weights\":[]}");
        phone.call("importBackup");
        choose(phone, Intent.ACTION_OPEN_DOCUMENT, plain);
        assertEquals("{\"weights\":[]}", phone.awaitKors("Kors.importBackup", 2).getString(0));

        phone.call("exportContext", "# KORS FIT: контекст");
        File markdown = choose(phone, Intent.ACTION_CREATE_DOCUMENT, File.createTempFile("context", ".md"));
        assertEquals("# KORS FIT: контекст", Files.readString(markdown.toPath()));
    }

    private static File zip(Object... entries) throws Exception {
        File file = File.createTempFile("restore", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write((byte[]) entries[i + 1]);
                out.closeEntry();
            }
        }
        return file;
    }

    @Test public void refusesBadArchivesAndMissingPhotos() throws Exception {
        Phone phone = Phone.start();
        byte[] state = "{}".getBytes(StandardCharsets.UTF_8);
        byte[] photo = Jpeg.plain(4, 4, 0);
        Object[][] archives = {
            {"state.json", state, "../evil.jpg", photo},
            {"state.json", state, "photos/abcdefgh.jpg", "PNG?".getBytes()},
            {"photos/abcdefgh.jpg", photo},
            {"state.json", state, "photos/abcdefgh.jpg", new byte[5 * 1024 * 1024 + 1]},
        };
        String[] errors = {"Недопустимый файл в архиве", "Повреждённое фото в архиве",
            "Не найден state.json", "Превышен лимит размера"};
        for (int i = 0; i < archives.length; i++) {
            phone.call("importBackup");
            choose(phone, Intent.ACTION_OPEN_DOCUMENT, zip(archives[i]));
            assertEquals("Ошибка восстановления: " + errors[i], toast(i + 1));
        }
        assertEquals(0, phone.page.calls("Kors.importBackup").size());
        assertEquals(0, new File(phone.activity.getCacheDir().getPath()).list((d, n) -> n.startsWith("restore-")).length);

        phone.call("exportBackup", "{\"photos\":[\"photo:00000000-0000-0000-0000-000000000000\"]}");
        File target = choose(phone, Intent.ACTION_CREATE_DOCUMENT, File.createTempFile("backup", ".zip"));
        assertEquals("Ошибка резервного копирования: Не найдено фото для резервной копии: "
            + "00000000-0000-0000-0000-000000000000.jpg", toast(5));
        assertEquals(0, target.length());
    }
}
