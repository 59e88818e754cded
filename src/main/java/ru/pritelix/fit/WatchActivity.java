/*
 * Shows a phone-driven workout session on the watch and lets the wearer act on it. The phone's
 * state arrives as JSON in the "phone-session" preferences. While the activity is resumed, a loop
 * on the main thread rereads that JSON once a second. It auto-starts the heart-rate service once
 * for each new active session, then refreshes one action button, a beating heart icon and a
 * dashboard drawn on a 400x400 design grid scaled into the centered square. The button either
 * toggles the heart-rate service or sends a JSON action message to every connected Wearable node.
 * The views share the parsed session and the static state of WatchWorkoutService.
 */
package ru.pritelix.fit;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class WatchActivity extends Activity {
    /**
     * Bound to the main looper, so the refresh loop it runs may touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Dashboard dashboard;
    private Controls controls;
    /**
     * Starts as an empty object, so every optBoolean("active") check reads false until the first
     * successful parse.
     */
    private JSONObject session = new JSONObject();
    private Typeface regular;
    private Typeface bold;
    private Typeface russo;
    /**
     * startedAt of the session that last triggered an automatic start; -1 means none yet, so each
     * distinct session start triggers at most one automatic request.
     */
    private long autoStartedFor = -1;
    /**
     * Gates the heart animation in HeartIndicator.update, so nothing animates while the screen is
     * paused.
     */
    private boolean resumed;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The three typefaces are loaded once here and shared by the button, the dashboard text
        // and the title layout.
        regular = Typeface.createFromAsset(getAssets(), "manrope-regular.ttf");
        bold = Typeface.createFromAsset(getAssets(), "manrope-extrabold.ttf");
        russo = Typeface.createFromAsset(getAssets(), "russo-one.ttf");
        // The Controls constructor also creates and assigns dashboard, so both exist before
        // update() below calls controls.update().
        setContentView(controls = new Controls());
        update();
    }

    private String permission() {
        // API 36 and newer use the health heart-rate permission, older releases use BODY_SENSORS;
        // startHeart checks the same string.
        return Build.VERSION.SDK_INT >= 36 ? "android.permission.health.READ_HEART_RATE" : "android.permission.BODY_SENSORS";
    }

    private void requestAndStart() {
        ArrayList<String> missing = new ArrayList<>();
        if (checkSelfPermission(permission()) != PackageManager.PERMISSION_GRANTED) missing.add(permission());
        if (checkSelfPermission("android.permission.ACTIVITY_RECOGNITION") != PackageManager.PERMISSION_GRANTED) missing.add("android.permission.ACTIVITY_RECOGNITION");
        // 0 stands for no active session and is also the value recorded when asking outside a
        // workout.
        long startedAt = session.optBoolean("active") ? session.optLong("startedAt") : 0;
        SharedPreferences preferences = getSharedPreferences("permissions", MODE_PRIVATE);
        // Ask at most once per workout; outside a workout always ask.
        if (!missing.isEmpty() && (startedAt == 0 || preferences.getLong("askedWorkout", -1) != startedAt)) {
            // The workout is recorded before the prompt, so later taps in the same workout skip
            // straight to startHeart, which only sets a status if the permission is still denied.
            preferences.edit().putLong("askedWorkout", startedAt).apply();
            WatchWorkoutService.status = "Разреши пульс и активность";
            // Request code 1 is the one onRequestPermissionsResult reacts to.
            requestPermissions(missing.toArray(new String[0]), 1);
        } else startHeart();
    }

    private void startHeart() {
        // Only the heart-rate permission blocks the start; a denied activity-recognition
        // permission does not.
        if (checkSelfPermission(permission()) != PackageManager.PERMISSION_GRANTED) {
            WatchWorkoutService.status = "Разреши доступ к пульсу";
            return;
        }
        startForegroundService(new Intent(this, WatchWorkoutService.class).setAction("ru.pritelix.fit.START_WATCH_WORKOUT"));
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // The results array is not inspected; startHeart rechecks the permission itself.
        if (code == 1) startHeart();
    }

    private void update() {
        try {
            // A missing key yields "{}" and unparsable JSON falls back to an empty object, so both
            // read as no active session.
            session = new JSONObject(getSharedPreferences("phone-session", MODE_PRIVATE).getString("state", "{}"));
        } catch (Exception error) {
            session = new JSONObject();
        }
        // Example: the phone starts a workout with startedAt=1000. The first tick sets
        // autoStartedFor=1000 and requests a start. If the wearer later stops the pulse, following
        // ticks skip this branch. Only a new startedAt triggers it again.
        if (session.optBoolean("active") && !WatchWorkoutService.running && !WatchWorkoutService.starting && autoStartedFor != session.optLong("startedAt")) {
            autoStartedFor = session.optLong("startedAt");
            requestAndStart();
        }
        controls.update();
    }

    private void sendAction(String action) {
        // Phone actions are only sent during an active session; the heart command never reaches
        // this method.
        if (!session.optBoolean("active")) return;
        try {
            // The payload carries the action and a millisecond timestamp, encoded as UTF-8.
            byte[] data = new JSONObject().put("action", action).put("ts", System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8);
            // Node lookup is asynchronous and the message goes to every connected node. Exceptions
            // thrown while building the request are swallowed, and send results are not observed.
            Wearable.getNodeClient(this).getConnectedNodes().addOnSuccessListener(nodes -> {
                for (Node node : nodes) Wearable.getMessageClient(this).sendMessage(node.getId(), "/korsfit/action", data);
            });
        } catch (Exception ignored) {}
    }

    private void toggleHeart() {
        // Starting counts as on, so a tap during startup stops the service instead of starting it
        // twice.
        if (WatchWorkoutService.running || WatchWorkoutService.starting) startService(new Intent(this, WatchWorkoutService.class).setAction("ru.pritelix.fit.STOP_WATCH_WORKOUT"));
        else requestAndStart();
        // Refreshes the label at once instead of waiting up to a second for the next tick.
        controls.update();
    }

    /**
     * Maps the session to the button command. With no session it is "heart". A warmup phase wins
     * over any stage. rest and ready map to start_set, and set maps to finish_set. Anything else,
     * such as cardio, gives an empty command, which hides the button.
     */
    private String action() {
        if (!session.optBoolean("active")) return "heart";
        String phase = session.optString("phase");
        String stage = session.optString("stage");
        if ("warmup".equals(phase)) return "end_warmup";
        if ("rest".equals(stage) || "ready".equals(stage)) return "start_set";
        if ("set".equals(stage)) return "finish_set";
        return "";
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        restoreSyncedTheme();
        WatchSessionListener.reconcile(this);
        // Posting runs the first update on the next loop pass; refresh then reschedules itself
        // until onPause removes it.
        handler.post(refresh);
    }

    @Override protected void onPause() {
        resumed = false;
        handler.removeCallbacks(refresh);
        // Cancels the beat animation so it does not keep running while hidden.
        controls.heart.stop();
        super.onPause();
    }

    private void restoreSyncedTheme() {
        // A theme saved locally takes precedence; the synced copy is only fetched when none is
        // stored.
        if (!WatchTheme.saved(this).isEmpty()) return;
        // The wildcard host matches the item from any node, and FILTER_LITERAL limits the match to
        // this exact path.
        Uri uri = Uri.parse("wear://*/korsfit/theme");
        Wearable.getDataClient(this).getDataItems(uri, DataClient.FILTER_LITERAL).addOnSuccessListener(buffer -> {
            try {
                // Checked again because the callback runs later, and a theme may have been saved
                // in the meantime.
                if (!WatchTheme.saved(this).isEmpty()) return;
                for (DataItem item : buffer) {
                    byte[] bytes = item.getData();
                    // Null payloads and payloads over 256 bytes are skipped; each remaining item
                    // is passed to store in turn.
                    if (bytes != null && bytes.length <= 256) WatchTheme.store(this, new String(bytes, StandardCharsets.UTF_8));
                }
                controls.update();
            } finally {
                // The buffer is released even if storing or updating throws.
                buffer.release();
            }
        });
    }

    /**
     * Each run schedules the next one 1000 ms after it finishes, so the clock, timers and pulse
     * refresh once a second.
     */
    private final Runnable refresh = new Runnable() { public void run() { update(); handler.postDelayed(this, 1000); } };

    /**
     * Root view: the full-size dashboard underneath, with the action button and heart icon placed
     * on the 400-unit grid.
     */
    private final class Controls extends FrameLayout {
        private final Button main;
        private final HeartIndicator heart;
        /**
         * currentTheme starts null, so the first update() always sees a change and paints the
         * button.
         */
        private WatchTheme colors = WatchTheme.fromSaved("");
        private String currentTheme;
        /**
         * Last command from action(); the click handler reads it, so a tap acts on what the button
         * was showing.
         */
        private String command = "";

        Controls() {
            super(WatchActivity.this);
            dashboard = new Dashboard();
            // Added first, so it draws beneath the button and the heart.
            addView(dashboard, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            main = button(() -> {
                // The heart command is handled locally; every other command is forwarded to the
                // phone.
                if ("heart".equals(command)) toggleHeart();
                else sendAction(command);
            });
            heart = new HeartIndicator();
            addView(heart);
        }

        private Button button(Runnable run) {
            Button item = new Button(WatchActivity.this);
            item.setAllCaps(false);
            item.setTypeface(bold);
            item.setPadding(0, 0, 0, 0);
            item.setMinHeight(0);
            item.setMinWidth(0);
            item.setSingleLine(true);
            // Removes the pressed-state elevation animation, leaving only the ripple as press
            // feedback.
            item.setStateListAnimator(null);
            // Haptic confirmation fires before the action runs.
            item.setOnClickListener(view -> { view.performHapticFeedback(android.view.HapticFeedbackConstants.CONFIRM); run.run(); });
            addView(item);
            return item;
        }

        private void paintButton(Button item, int color, int ink) {
            // Before layout the size is 0, so the shape and inset would be 0; onSizeChanged calls
            // this again once the size is known.
            float density = Math.min(getWidth(), getHeight()) / 400f;
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(color);
            shape.setCornerRadius(10 * density);
            // The ripple uses the ink RGB at alpha 0x28, about 16%; for example, ink 0xff000000
            // gives 0x28000000.
            RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf((ink & 0xffffff) | 0x28000000), shape, null);
            // The 17-unit inset on each side shrinks the 102x80 slot given to the button to a
            // visible 68x46 units.
            int inset = Math.round(17 * density);
            item.setBackground(new InsetDrawable(ripple, inset, inset, inset, inset));
            // setBackground applies the InsetDrawable's inset as padding; resetting it keeps the
            // label centered in the whole slot.
            item.setPadding(0, 0, 0, 0);
            item.setTextColor(ink);
        }

        void update() {
            String requested = WatchTheme.saved(WatchActivity.this);
            // The palette is rebuilt only when the saved theme string changes, not on every tick.
            if (!requested.equals(currentTheme)) {
                currentTheme = requested;
                colors = WatchTheme.fromSaved(requested);
                applyPalette();
            }
            String action = action();
            boolean heartOn = WatchWorkoutService.running || WatchWorkoutService.starting;
            String label;
            String description;
            switch (action) {
                case "start_set":
                    label = "Старт";
                    description = "Начать подход";
                    break;
                case "heart":
                    label = heartOn ? "Стоп" : "Пульс";
                    description = heartOn ? "Остановить пульс" : "Включить пульс";
                    break;
                case "end_warmup":
                    label = "Дальше";
                    description = "Перейти к силовой части";
                    break;
                case "finish_set":
                    label = "Стоп";
                    description = "Завершить и записать подход";
                    break;
                default:
                    label = "";
                    description = "";
                    break;
            }
            command = action;
            // Text and description are set only when they differ, avoiding a relayout every
            // second.
            if (!TextUtils.equals(main.getText(), label)) main.setText(label);
            if (!TextUtils.equals(main.getContentDescription(), description)) main.setContentDescription(description);
            // INVISIBLE keeps the button's slot but hides it and stops it from taking taps.
            main.setVisibility(action.isEmpty() ? INVISIBLE : VISIBLE);
            heart.update(freshPulse(System.currentTimeMillis()), colors);
            // Redraws every tick, which also advances the clock and timers.
            dashboard.invalidate();
        }

        private void applyPalette() { paintButton(main, colors.accent, colors.onAccent); }

        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            float scale = Math.min(width, height) / 400f;
            // Text is 16 design units tall, scaled like everything else.
            main.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f * scale);
            // Repaints the button now that the real size gives a nonzero density.
            applyPalette();
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Slots are given in 400-unit design coordinates: button 102x80, heart 29x31.
            place(main, 230, 265, 332, 345);
            place(heart, 65, 291, 94, 322);
        }

        // Positions a child given in 400x400 design units inside the centered square.
        private void place(View child, int left, int top, int right, int bottom) {
            float width = getWidth(), height = getHeight(), scale = Math.min(width, height) / 400f;
            // Example: on a 450x400 screen the scale is 1 and the offset is 25, so the button's
            // left edge lands at 255 px.
            int x = Math.round(((width - Math.min(width, height)) / 2f) + left * scale);
            int y = Math.round(((height - Math.min(width, height)) / 2f) + top * scale);
            int sideX = Math.round((right - left) * scale);
            int sideY = Math.round((bottom - top) * scale);
            child.measure(MeasureSpec.makeMeasureSpec(sideX, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(sideY, MeasureSpec.EXACTLY));
            child.layout(x, y, x + sideX, y + sideY);
        }
    }

    // A reading older than 20 seconds counts as no pulse.
    private static int freshPulse(long now) {
        // age >= 0 below rejects sample times later than now.
        long age = now - WatchWorkoutService.sampleTime;
        int value = WatchWorkoutService.currentBpm;
        // Example: 72 bpm sampled 15 s ago while running gives 72; the same sample 25 s ago, or
        // any sample after the service stops, gives 0.
        return WatchWorkoutService.running && age >= 0 && age < 20000 && value > 0 ? value : 0;
    }

    /**
     * Heart drawn from a 24-unit path whose animation period equals one beat.
     */
    private final class HeartIndicator extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final ValueAnimator beat = ValueAnimator.ofFloat(0, 1);
        private float scale = 1;

        HeartIndicator() {
            super(WatchActivity.this);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            // The outline lives in a 24x24 box with its tip at (12,21); onDraw centers this box.
            path.moveTo(12, 21);
            path.cubicTo(10, 19, 2, 14, 2, 8);
            path.cubicTo(2, 2, 9, 2, 12, 6);
            path.cubicTo(15, 2, 22, 2, 22, 8);
            path.cubicTo(22, 14, 14, 19, 12, 21);
            path.close();
            beat.setRepeatCount(ValueAnimator.INFINITE);
            beat.setInterpolator(new LinearInterpolator());
            beat.addUpdateListener(animation -> {
                float value = animation.getAnimatedFraction();
                // During the first 36% of each cycle the sine arc rises and falls, scaling from 1
                // up to 1.19 and back; the rest of the cycle stays at 1. Example: fraction 0.18
                // gives sin(π/2)=1, so scale 1.19.
                scale = value < 0.36f ? 1 + (float) Math.sin(value * Math.PI / 0.36f) * 0.19f : 1;
                invalidate();
            });
        }

        void update(int bpm, WatchTheme colors) {
            // Dark red on light backgrounds (luminance above 0.5), lighter pink on dark ones.
            paint.setColor(Color.luminance(colors.background) > 0.5f ? 0xffbd1734 : 0xffff6779);
            // Without a fresh pulse the heart stays visible but dimmed to alpha 140.
            paint.setAlpha(bpm > 0 ? 255 : 140);
            // Animates only while resumed, with a pulse, in a visible window, and when system
            // animations are enabled.
            if (resumed && bpm > 0 && getWindowVisibility() == VISIBLE && ValueAnimator.areAnimatorsEnabled()) {
                // One cycle per beat in milliseconds: 72 bpm gives round(833.3) = 833 ms.
                long duration = Math.round(60000f / bpm);
                // The duration is set only when the bpm changes, not on every tick.
                if (beat.getDuration() != duration) beat.setDuration(duration);
                if (!beat.isStarted()) beat.start();
                invalidate();
            } else {
                stop();
                invalidate();
            }
        }

        void stop() {
            if (beat.isStarted()) beat.cancel();
            // Resets the scale so the static heart is drawn at normal size.
            scale = 1;
        }

        @Override protected void onDetachedFromWindow() { stop(); super.onDetachedFromWindow(); }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // 24 path units map to 76% of the view's shorter side.
            float size = Math.min(getWidth(), getHeight()) * 0.76f / 24f;
            canvas.save();
            // Moves to the view center, scales, then shifts by -12 so the path's center (12,12)
            // stays centered while it pulses.
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            canvas.scale(size * scale, size * scale);
            canvas.translate(-12, -12);
            canvas.drawPath(path, paint);
            canvas.restore();
        }
    }

    /**
     * Draws the whole watch face in 400-unit coordinates and builds the spoken summary used for
     * accessibility.
     */
    private final class Dashboard extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Arc bounds of radius 168 around the center (200,200) for the set sectors.
         */
        private final RectF sectors = new RectF(32, 32, 368, 368);
        /**
         * Follows the device's 12/24-hour setting.
         */
        private final java.text.DateFormat localTime = DateFormat.getTimeFormat(WatchActivity.this);
        /**
         * Russian number format with at most two decimals: 62.5 becomes "62,5".
         */
        private final NumberFormat weightFormat = NumberFormat.getNumberInstance(new Locale("ru"));
        private String spoken = "";
        private RadialGradient background;
        private WatchTheme paintedTheme;

        Dashboard() { super(WatchActivity.this); weightFormat.setMaximumFractionDigits(2); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES); }

        private void text(Canvas canvas, String value, float x, float y, float size, int color, Typeface font, Paint.Align align) {
            paint.setColor(color);
            paint.setTextSize(size);
            paint.setTypeface(font);
            paint.setTextAlign(align);
            canvas.drawText(value, x, y, paint);
        }

        private String limit(String value, float size, float width) {
            titlePaint.setTextSize(size);
            titlePaint.setTypeface(regular);
            // Cuts the text to fit the width, ending it with an ellipsis.
            return TextUtils.ellipsize(value, titlePaint, width, TextUtils.TruncateAt.END).toString();
        }

        // Draws the title on one line, or on two smaller lines if it is too wide; returns the baseline for the next line.
        private float drawTitle(Canvas canvas, String value, int color) {
            titlePaint.setTextSize(25);
            titlePaint.setTypeface(bold);
            // 274 units is the title width limit in both modes.
            if (titlePaint.measureText(value) <= 274) {
                text(canvas, value, 63, 208, 25, color, bold, Paint.Align.LEFT);
                // The returned baselines are 237 after one line and 245 after two lines; the
                // subtitle is drawn there.
                return 237;
            }
            titlePaint.setTextSize(19);
            // StaticLayout draws with titlePaint, so its color must be set here rather than on
            // paint.
            titlePaint.setColor(color);
            // Wraps at 274 units into at most two lines, with an end ellipsis and 0.9 line
            // spacing.
            StaticLayout layout = StaticLayout.Builder.obtain(value, 0, value.length(), titlePaint, 274)
                .setIncludePad(false)
                .setEllipsize(TextUtils.TruncateAt.END)
                .setMaxLines(2)
                .setLineSpacing(0, 0.9f)
                .build();
            canvas.save();
            // The layout's top edge sits at y=175.
            canvas.translate(63, 175);
            layout.draw(canvas);
            canvas.restore();
            return 245;
        }

        // Draws the label letter by letter with extra spacing.
        private void drawPhase(Canvas canvas, String label, WatchTheme colors) {
            paint.setColor(colors.accentInk);
            paint.setTextSize(19);
            paint.setTypeface(regular);
            paint.setTextAlign(Paint.Align.LEFT);
            float x = 63;
            for (int index = 0; index < label.length(); index++) {
                canvas.drawText(label, index, index + 1, x, 94, paint);
                // Each glyph advances by its own width plus 4 units of tracking.
                x += paint.measureText(label, index, index + 1) + 4;
            }
        }

        private String duration(long totalSeconds) {
            // Negative values clamp to 0. Example: 3725 gives "1:02:05", and 125 gives "02:05".
            long seconds = Math.max(0, totalSeconds);
            return seconds >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60) : String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
        }

        private void drawSectors(Canvas canvas, int total, int done, WatchTheme colors) {
            if (total <= 0) return;
            int visible = Math.min(8, total);
            // Example: 12 sets with 6 done show 8 sectors, with round(6*8/12)=4 filled.
            int filled = Math.min(visible, Math.round(done * visible / (float) total));
            // Sectors share a 70-degree span starting at -62 degrees (clockwise from 3 o'clock).
            // Fewer than 4 sets still use quarter steps; 3 sets take 17.5 degrees each. Each sweep
            // is 5 degrees shorter, leaving gaps.
            float step = 70f / Math.max(4, visible);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStrokeWidth(15);
            for (int index = 0; index < visible; index++) {
                paint.setColor(index < filled ? colors.accent : colors.track);
                canvas.drawArc(sectors, -62 + index * step, step - 5, false, paint);
            }
            // Restores FILL because the same paint draws text afterwards.
            paint.setStyle(Paint.Style.FILL);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float side = Math.min(getWidth(), getHeight());
            WatchTheme colors = controls.colors;
            canvas.drawColor(colors.background);
            canvas.save();
            // Everything below is drawn in 400x400 units inside the centered square.
            canvas.translate((getWidth() - side) / 2f, (getHeight() - side) / 2f);
            canvas.scale(side / 400f, side / 400f);
            // Reference comparison works because Controls replaces its colors object only when the
            // theme changes.
            if (paintedTheme != colors) {
                paintedTheme = colors;
                // The glow is centered at (298,74) with radius 290, starting from the background
                // color mixed 8.5% toward the accent.
                background = new RadialGradient(298, 74, 290, WatchTheme.mix(colors.background, colors.accent, 0.085f), colors.background, Shader.TileMode.CLAMP);
            }
            paint.setShader(background);
            canvas.drawCircle(200, 200, 200, paint);
            paint.setShader(null);

            long now = System.currentTimeMillis();
            String time = localTime.format(new Date(now));
            text(canvas, time, 200, 41, 20, colors.ink, bold, Paint.Align.CENTER);

            boolean active = session.optBoolean("active");
            long startedAt = session.optLong("startedAt"), setStartedAt = session.optLong("setStartedAt");
            int sets = session.optInt("sets"), done = session.optInt("done");
            String stage = session.optString("stage"), phase = session.optString("phase");
            // A rest whose restUntil has passed no longer counts as resting and falls through to
            // the ready branch.
            boolean resting = "rest".equals(stage) && session.optLong("restUntil") > now;
            String exercise = active ? session.optString("name", "Тренировка") : "KORS FIT", phaseLabel = "", timer = "", subtitle = "";
            if (active) {
                if ("warmup".equals(phase)) {
                    phaseLabel = "РАЗМИНКА";
                    // The +999 rounds up, so 1500 ms left shows 00:02, and 00:00 appears only once
                    // the time is reached.
                    timer = duration((session.optLong("warmupUntil") - now + 999) / 1000);
                } else if ("cardio".equals(phase)) {
                    phaseLabel = session.optBoolean("cooldown") ? "ЗАМИНКА" : "ДОРОЖКА";
                    timer = duration((session.optLong("cardioUntil") - now + 999) / 1000);
                    exercise = "Финиш на телефоне";
                } else if (resting) {
                    phaseLabel = "ОТДЫХ";
                    timer = duration((session.optLong("restUntil") - now + 999) / 1000);
                } else if ("set".equals(stage) && setStartedAt > 0) {
                    phaseLabel = "ПОДХОД";
                    // A set counts up from its start instead of counting down.
                    timer = duration((now - setStartedAt) / 1000);
                } else {
                    phaseLabel = "СИЛОВАЯ";
                    timer = "Готов";
                }
                if ("strength".equals(phase) && sets > 0) {
                    // Example with 4 sets and 2 done: resting shows "2 / 4", otherwise "3 / 4".
                    // With 4 done the min keeps it at "4 / 4".
                    int current = resting && done > 0 ? done : Math.min(done + 1, sets);
                    double weight = session.optDouble("weight", 0);
                    subtitle = current + " / " + sets;
                    // Weight is shown only when positive and finite.
                    if (weight > 0 && Double.isFinite(weight)) subtitle += " · " + weightFormat.format(weight) + " кг";
                    drawSectors(canvas, sets, done, colors);
                }
            }
            if (active) {
                drawPhase(canvas, phaseLabel, colors);
                paint.setTypeface(russo);
                paint.setTextSize(73);
                // The timer is measured at 73 units and shrunk to fit 254 units; a 300-unit width
                // gives 73*254/300 ≈ 61.8.
                text(canvas, timer, 61, 169, Math.min(1, 254 / Math.max(1, paint.measureText(timer))) * 73, colors.ink, russo, Paint.Align.LEFT);
                // drawTitle runs first and returns the baseline for the subtitle.
                text(canvas, subtitle, 63, drawTitle(canvas, exercise, colors.ink), 20, colors.ink, regular, Paint.Align.LEFT);
            } else {
                text(canvas, exercise, 63, 166, 45, colors.ink, bold, Paint.Align.LEFT);
                text(canvas, "Начни тренировку на телефоне", 63, 206, 17, colors.secondaryInk, regular, Paint.Align.LEFT);
            }

            paint.setColor(colors.track);
            paint.setStrokeWidth(1.3f);
            // The divider at y=255 is drawn as three segments with small gaps.
            canvas.drawLine(67, 255, 261, 255, paint);
            canvas.drawLine(269, 255, 302, 255, paint);
            canvas.drawLine(311, 255, 333, 255, paint);
            int pulseNumber = freshPulse(now);
            String pulse = pulseNumber > 0 ? Integer.toString(pulseNumber) : "—";
            text(canvas, pulse, 96, 319, 36, colors.ink, bold, Paint.Align.LEFT);
            // paint still holds the 36-unit bold settings from drawing the pulse, so the unit
            // label starts 6 units after the number.
            text(canvas, "уд/мин", 96 + paint.measureText(pulse) + 6, 319, 13, colors.accentInk, regular, Paint.Align.LEFT);

            String elapsed = active && startedAt > 0 ? duration((now - startedAt) / 1000) : "";
            if (!elapsed.isEmpty()) text(canvas, "Тренировка  " + elapsed, 200, 372, 15, colors.secondaryInk, regular, Paint.Align.CENTER);
            // The hint appears only during an active session with the heart service neither
            // running nor starting.
            if (active && !WatchWorkoutService.running && !WatchWorkoutService.starting && "—".equals(pulse)) {
                String state = limit("Нет пульса", 13, 103);
                text(canvas, state, 70, 282, 13, colors.secondaryInk, regular, Paint.Align.LEFT);
            }

            // Rebuilt on every draw, so the accessibility description matches what is on screen.
            spoken = time + ". " + exercise + ". " + phaseLabel + " " + timer + ". " + subtitle + ". Пульс " + pulse + ". Тренировка " + elapsed;
            canvas.restore();
        }

        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setContentDescription(spoken);
        }
    }
}
