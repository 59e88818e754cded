/*
 * Adds reply buttons to reminder notifications and handles the broadcasts those buttons send.
 * Fixed-amount buttons carry their value in the intent; the others attach a free-text RemoteInput
 * read back in onReceive. A parsed reply becomes a JSON entry appended to a SharedPreferences
 * queue, then a confirmation or retry notification is posted and MainActivity is asked to apply
 * the queue, which take drains. store and take lock the same class monitor, so an append and a
 * drain never interleave.
 */
package ru.pritelix.fit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.os.Bundle;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Handles quick replies from notification actions and queues them for MainActivity. */
public final class QuickReplyReceiver extends BroadcastReceiver {
  /**
   * Key shared by the RemoteInput built in button and the lookup in onReceive.
   */
  static final String KEY = "reply";
  private static final String QUEUE = "quick-entries";

  /**
   * An unknown id adds no actions; onReceive reuses this method to offer the same buttons again.
   */
  static void addActions(Context c, Notification.Builder b, String id) {
    switch (id) {
      case "evening" -> {
        b.addAction(button(c, id, "food", "Еда", null, "Что съел и не записал?"));
        b.addAction(button(c, id, "water", "Вода, мл", null, "Сколько выпил за день, мл"));
      }
      case "water" -> {
        b.addAction(button(c, id, "water", "+250 мл", "250", null));
        b.addAction(button(c, id, "water", "+500 мл", "500", null));
        b.addAction(button(c, id, "water", "Другое", null, "Сколько мл? Например 330"));
      }
      case "weight" -> b.addAction(button(c, id, "weight", "Ответить весом", null, "Вес, кг. Например 82,4"));
      case "food" -> b.addAction(button(c, id, "food", "Что съел?", null, "Например: гречка с курицей 300 г"));
    }
  }

  private static Notification.Action button(Context c, String id, String kind, String label, String value, String hint) {
    Intent i = new Intent(c, QuickReplyReceiver.class).putExtra("id", id).putExtra("kind", kind);
    if (value != null) i.putExtra("value", value);
    // Reply actions stay mutable so the system can add the typed text; fixed-value actions are
    // immutable.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | (value == null ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE);
    // Intents that differ only in extras match, so the request code from id, kind and label keeps
    // each button's PendingIntent and value separate.
    PendingIntent pi = PendingIntent.getBroadcast(c, (id + kind + label).hashCode(), i, flags);
    Notification.Action.Builder a = new Notification.Action.Builder(
        Icon.createWithResource(c, android.R.drawable.ic_menu_send), label, pi);
    if (value == null) {
      RemoteInput.Builder in = new RemoteInput.Builder(KEY).setLabel(hint);
      if ("water".equals(kind)) in.setChoices(new CharSequence[]{"250", "330", "500", "750"});
      a.addRemoteInput(in.build());
    }
    return a.build();
  }

  @Override public void onReceive(Context c, Intent intent) {
    String id = intent.getStringExtra("id"), kind = intent.getStringExtra("kind");
    if (id == null || kind == null) return;
    String raw = intent.getStringExtra("value");
    Bundle rr = RemoteInput.getResultsFromIntent(intent);
    // A fixed button value wins over typed text.
    if (raw == null && rr != null && rr.getCharSequence(KEY) != null) raw = rr.getCharSequence(KEY).toString();
    String confirm = raw == null ? null : store(c, kind, raw.trim());
    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    Notification.Builder b = new Notification.Builder(c, "kors")
        .setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle("KORS FIT")
        .setContentText(confirm != null ? "Записал: " + confirm : "Не понял ответ. Открой приложение и запиши вручную.")
        .setOnlyAlertOnce(true).setAutoCancel(true)
        .setContentIntent(PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    // A confirmation disappears after 6 seconds; a failed parse re-offers the buttons so the user
    // can answer again.
    if (confirm != null) b.setTimeoutAfter(6000); else addActions(c, b, id);
    // Posting under id.hashCode() replaces an earlier result for the same reminder id.
    nm.notify(id.hashCode(), b.build());
    // The queue is only touched when store has succeeded.
    if (confirm != null) MainActivity.applyQuickEntries();
  }

  /**
   * Returns the confirmation text, or null when the kind is unknown, the value fails its range,
   * the queue is full or anything throws.
   */
  static String store(Context c, String kind, String raw) {
    try {
      JSONObject o = new JSONObject().put("kind", kind).put("ts", System.currentTimeMillis());
      String text;
      if ("water".equals(kind)) {
        Double n = number(raw); if (n == null) return null;
        // "стакан" counts glasses of 250 ml, values under 10 are litres, others millilitres: "2
        // стакана" gives 500, "1,5" gives 1500, "330" stays 330; only 20 to 3000 ml is kept.
        int ml = (int) Math.round(raw.toLowerCase(Locale.ROOT).contains("стакан") ? n * 250 : (n < 10 ? n * 1000 : n));
        if (ml < 20 || ml > 3000) return null; o.put("ml", ml); text = ml + " мл воды";
      } else if ("weight".equals(kind)) {
        Double n = number(raw); if (n == null || n < 35 || n > 350) return null;
        // Weight is accepted only from 35 to 350 kg and stored rounded to 0.1, so "82,4" stores
        // 82.4.
        double r = Math.round(n * 10.0) / 10.0; o.put("kg", r); text = "вес " + String.format(Locale.ROOT, "%.1f", n).replace('.', ',') + " кг";
      } else if ("food".equals(kind)) {
        // Food text must be 2 to 300 characters; above 40 the confirmation shows the first 39 plus
        // an ellipsis.
        if (raw.length() < 2 || raw.length() > 300) return null; o.put("text", raw); text = "«" + (raw.length() > 40 ? raw.substring(0, 39) + "…" : raw) + "»";
      } else return null;
      synchronized (QuickReplyReceiver.class) {
        SharedPreferences sp = c.getSharedPreferences(QUEUE, Context.MODE_PRIVATE);
        // At 200 queued entries new replies are refused until the queue is drained; commit writes
        // synchronously, before MainActivity is asked to read.
        JSONArray a = new JSONArray(sp.getString("items", "[]")); if (a.length() >= 200) return null;
        a.put(o); sp.edit().putString("items", a.toString()).commit(); return text;
      }
    } catch (Exception ignored) { return null; }
  }

  static synchronized String take(Context c) {
    SharedPreferences sp = c.getSharedPreferences(QUEUE, Context.MODE_PRIVATE);
    // Returns the queued JSON array text ("[]" if empty) and clears it under the same lock store
    // uses.
    String a = sp.getString("items", "[]"); sp.edit().remove("items").commit(); return a;
  }

  private static Double number(String s) {
    // Takes the first number, allowing a comma or dot decimal: "about 0,5 l" yields 0.5.
    Matcher m = Pattern.compile("(\\d+(?:[.,]\\d+)?)").matcher(s); if (!m.find()) return null;
    try { return Double.parseDouble(m.group(1).replace(',', '.')); } catch (NumberFormatException e) { return null; }
  }
}
