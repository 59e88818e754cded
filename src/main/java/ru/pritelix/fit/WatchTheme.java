/*
 * Builds the watch's colors from a theme JSON holding a base color, an accent and a light flag.
 * store saves only JSON that parses, so saved returns either an empty string or a valid theme.
 * fromSaved falls back to a fixed dark default.
 */
package ru.pritelix.fit;

import android.content.Context;
import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

/** Цвета циферблата по теме, присланной телефоном. */
final class WatchTheme {
    static final String PATH = "/korsfit/theme";
    private static final String PREFS = "phone-appearance";
    private static final String KEY = "theme";
    private static final WatchTheme DEFAULT =
            new WatchTheme(0xFF07111D, 0xFF7BDCFF, false);

    final int background;
    final int accent;
    final int ink;
    final int secondaryInk;
    final int accentInk;
    final int track;
    final int onAccent;

    private WatchTheme(int base, int chosenAccent, boolean light) {
        background = base;
        accent = chosenAccent;
        ink = light ? 0xFF171521 : 0xFFFFF6ED;
        secondaryInk = mix(ink, base, light ? 0.27f : 0.25f);
        int readableAccent = chosenAccent;
        // Runs at most ten steps, and step 10 mixes fully to ink, so at worst accentInk equals
        // ink. If only a 30% mix reaches 4.5, the loop stops at step 3.
        for (int step = 1; step <= 10 && contrast(readableAccent, base) < 4.5; step++) {
            // Смешиваем акцент с цветом текста, пока контраст с фоном не достигнет 4.5.
            readableAccent = mix(chosenAccent, ink, step / 10f);
        }
        accentInk = readableAccent;
        track = mix(base, ink, light ? 0.20f : 0.25f);
        onAccent = Color.luminance(chosenAccent) > 0.179 ? 0xFF000000 : 0xFFFFFFFF;
    }

    static String saved(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, "");
    }

    static void store(Context context, String json) {
        if (parse(json) != null) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY, json).apply();
        }
    }

    static WatchTheme fromSaved(String json) {
        WatchTheme parsed = parse(json);
        return parsed == null ? DEFAULT : parsed;
    }

    private static WatchTheme parse(String json) {
        // The empty string is what saved returns when nothing is stored.
        if (json.isEmpty()) return null;
        try {
            JSONObject value = new JSONObject(json);
            String base = value.getString("base");
            String accent = value.getString("accent");
            // Colors must be exactly #RRGGBB, so #FFF or an eight-digit value with alpha yields
            // null. Missing keys and bad JSON also yield null.
            if (!base.matches("#[0-9a-fA-F]{6}")
                    || !accent.matches("#[0-9a-fA-F]{6}")) return null;
            return new WatchTheme(Color.parseColor(base),
                    Color.parseColor(accent), value.getBoolean("light"));
        } catch (JSONException | IllegalArgumentException ignored) {
            return null;
        }
    }

    private static double contrast(int foreground, int background) {
        float lighter = Color.luminance(foreground);
        float darker = Color.luminance(background);
        // Ratio of luminances with 0.05 added to each, lighter over darker, ranging 1 to 21; white
        // on black gives 1.05 / 0.05 = 21.
        return (Math.max(lighter, darker) + .05) / (Math.min(lighter, darker) + .05);
    }

    /**
     * Rounded linear blend per channel, always opaque. Amount 0 returns from, 1 returns to; black
     * to white at 0.25 gives 64 per channel.
     */
    static int mix(int from, int to, float amount) {
        return Color.rgb(
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * amount),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * amount),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * amount));
    }
}
