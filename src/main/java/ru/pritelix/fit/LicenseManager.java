package ru.pritelix.fit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Триал и лицензия KORS FIT. Состояние хранится в SharedPreferences "license".
 * Старт триала — самое раннее из времени установки, запомненного значения и
 * того, что прислал сервер при checkin; не раньше TRIAL_FLOOR.
 * Без связи с сервером можно работать не дольше LEASE_MS.
 *
 * Лицензия — офлайн-код, подписанный ECDSA; проверяется по PUBLIC_KEY и
 * привязан к устройству (хеш Android ID).
 */
final class LicenseManager {

    /**
     * One day in milliseconds; code expiry, the offline lease and daysLeft are all counted in
     * these units.
     */
    static final long DAY = 86_400_000L;
    /** Сколько можно работать без связи с сервером. */
    static final long LEASE_MS = 7 * DAY;
    /** Не чаще раза в час. */
    static final long CHECKIN_EVERY_MS = 3_600_000L;
    /** Отсчёт дней в кодах активации (1 января 2026, 00:00 UTC). */
    private static final long CODE_EPOCH = 1_767_225_600_000L;

    /** Нижняя граница старта триала. */
    static final long TRIAL_FLOOR = java.time.Instant.parse("2026-12-05T21:00:00Z").toEpochMilli();

    /** Ключ проверки кодов активации. */
    private static final String PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEY26WoQljyU/bcq981wKCFG4h9T/8tuZKaleQG1d19uECpuc4KXEdIeFGYba5QarmvwpvKQv3iK/4A16NZ8pveA==";
    /** Ключ проверки подписи ответов checkin. */
    private static final String SERVER_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE6fD3l5vMwbFxKnFEyDIcQYDAKsi3/hf6m9dkh6d6lf0S2+NjdGNvHboz683VY8onV4j/36ITw+iLc6HZC27kFQ==";
    /**
     * Tried in this order; checkin and trainerCall move to the next address on any failure.
     * trainerCall builds its path by replacing "/v1/checkin", so every entry must end with it.
     */
    private static final String[] SERVERS = {
            "https://www.fitness-app.example/v1/checkin",
            "https://fitness-app.example/v1/checkin",
    };

    /**
     * Конец триала: значение от сервера, если оно есть, иначе 3 месяца
     * (по МСК) от старта триала, но не раньше чем от TRIAL_FLOOR.
     */
    static long trialEnd(Context c) {
        // A trialEnds value stored by checkin overrides the computed end completely, even if it is
        // earlier.
        long set = prefs(c).getLong("trialEnds", 0);
        if (set > 0) return set;
        // Months are added on the UTC+3 calendar, so the trial length varies with month lengths.
        // The start is clamped up to TRIAL_FLOOR before adding.
        return Instant.ofEpochMilli(Math.max(TRIAL_FLOOR, trialStart(c)))
                .atOffset(ZoneOffset.ofHours(3)).plusMonths(3).toInstant().toEpochMilli();
    }

    private LicenseManager() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("license", Context.MODE_PRIVATE);
    }

    /** Стабильный «отпечаток» устройства (6 байт SHA-256 от Android ID). */
    static byte[] deviceBytes(Context c) {
        String raw = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] h = MessageDigest.getInstance("SHA-256")
                    .digest(("kors-fit:" + (raw == null ? "none" : raw)).getBytes(StandardCharsets.UTF_8));
            // Six bytes are 48 bits, which base32 turns into exactly 10 characters. deviceId cuts
            // those into 5 + 5, and check compares bytes 1..6 of a code against this array.
            return Arrays.copyOf(h, 6);
        } catch (Exception e) {
            return new byte[6];
        }
    }

    static String deviceId(Context c) {
        String s = base32(deviceBytes(c));
        // Relies on base32 of 6 bytes being 10 characters long. This exact string is sent to the
        // server and must equal the "device" field of a signed reply.
        return s.substring(0, 5) + "-" + s.substring(5, 10); // как показывают пользователю
    }

    // ---- время (анти-перевод-часов) ----

    /** Монотонное время: только растёт, чтобы обратный перевод часов не помог. */
    static long now(Context c) {
        // Returns max(system time, lastSeen) and stores the new maximum. Rolling the clock back
        // then returns the last value seen, and checkin can push lastSeen forward with serverTime.
        long t = System.currentTimeMillis();
        long last = prefs(c).getLong("lastSeen", 0);
        if (t > last) {
            prefs(c).edit().putLong("lastSeen", t).apply();
            return t;
        }
        return last;
    }

    // ---- старт триала ----

    /**
     * Старт триала: самое раннее из времени установки пакета и того, что
     * запомнено здесь (в том числе присланного сервером).
     */
    static long trialStart(Context c) {
        // If package info is unavailable, the current time is the candidate, so the stored value
        // still wins through min().
        long start = System.currentTimeMillis();
        try {
            start = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).firstInstallTime;
        } catch (Exception ignore) {}
        long m = prefs(c).getLong("trialStart", 0);
        if (m > 0) start = Math.min(m, start);          // ничего не забываем
        // Also runs on the first call (m == 0), so the first observed start is persisted. The
        // stored value can only move earlier.
        if (m != start) prefs(c).edit().putLong("trialStart", start).apply();
        return start;
    }

    /** Сервер сказал, с какой даты он помнит устройство. */
    static void serverStart(Context c, long serverStart) {
        // Accepted only if it is earlier than the local start; a later server date is ignored.
        if (serverStart > 0 && serverStart < trialStart(c)) {
            prefs(c).edit().putLong("trialStart", serverStart).apply();
        }
    }

    // ---- лицензия ----

    /** До какого мс лицензия, или -1 (бессрочно), или 0 (нет). max(серверная, по коду). */
    static long licenseUntil(Context c) {
        SharedPreferences p = prefs(c);
        if (p.getBoolean("revoked", false)) return 0;
        // The "grant" key is written by checkin from grantUntil. -1 means unlimited, 0 means none.
        long offline = p.getLong("grant", 0);              // -1 = бессрочно
        long server = 0;
        String code = p.getString("code", "");
        if (!code.isEmpty()) {
            // The stored code is re-verified on every call. An expired code, a device mismatch or
            // a bad signature throws and counts as 0.
            try { server = check(c, code); } catch (Exception e) { server = 0; }
        }
        if (offline == -1 || server == -1) return -1;
        // Истёкшее продление не в счёт.
        return Math.max(offline > now(c) ? offline : 0, server);
    }

    /**
     * Почему приложение сейчас заперто. Пустая строка — всё хорошо.
     */
    static String lockReason(Context c) {
        SharedPreferences p = prefs(c);
        long now = now(c);
        // Версия ниже минимальной, требуемой сервером.
        if (versionCode(c) < p.getInt("minVersionCode", 0)) return "update";
        // Работа без связи с сервером дольше LEASE_MS запрещена: связь фиксируется
        // и успешным checkin, и первым запуском — иначе новая установка заперла
        // бы сама себя.
        long lastContact = Math.max(p.getLong("lastCheckin", 0), leaseStart(c));
        // leaseStart is set on the first call, so a fresh install gets LEASE_MS before it must
        // reach a server.
        if (now - lastContact > LEASE_MS) return "offline";
        if (p.getBoolean("revoked", false)) return "revoked";
        // Триал истёк и действующей лицензии нет.
        long until = licenseUntil(c);
        // Checks run in a fixed order: update, offline, revoked, trial. The trial lock needs both
        // no active license (-1 means active) and the trial end reached.
        if (until != -1 && until <= now && now >= trialEnd(c)) return "trial";
        return "";
    }

    /**
     * Настройки, присланные сервером. Отдаются только той версии приложения,
     * для которой были получены.
     */
    static String config(Context c) {
        SharedPreferences p = prefs(c);
        // Config is tied to the versionCode it was fetched with, so after an update this returns
        // "{}" until a checkin succeeds.
        return p.getInt("configVersionCode", 0) == versionCode(c)
                ? p.getString("config", "{}") : "{}";
    }

    /** Первый запуск — начало отсчёта офлайн-срока, фиксируется сразу. */
    private static long leaseStart(Context c) {
        long s = prefs(c).getLong("leaseStart", 0);
        if (s == 0) {
            s = System.currentTimeMillis();
            prefs(c).edit().putLong("leaseStart", s).apply();
        }
        return s;
    }

    private static int versionCode(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode; }
        catch (Exception e) { return 0; }
    }

    private static String versionName(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    /**
     * Запрос серверу с ключом устройства. Возвращает true, если изменилась
     * версия, состояние лицензии или настройки — интерфейс стоит перерисовать.
     */
    static synchronized boolean checkin(Context c, boolean force) {
        SharedPreferences sp = prefs(c);
        int vc = versionCode(c);
        int cfgVc = sp.getInt("configVersionCode", 0);
        // Без force и при той же версии — не чаще раза в час.
        if (!force && cfgVc == vc
                && System.currentTimeMillis() - sp.getLong("lastAttempt", 0) < CHECKIN_EVERY_MS
                && System.currentTimeMillis() - sp.getLong("lastCheckin", 0) < CHECKIN_EVERY_MS) return false;
        // Даже неудавшаяся попытка — попытка: при сетевом глюке не долбимся подряд.
        sp.edit().putLong("lastAttempt", System.currentTimeMillis()).apply();
        // Snapshot taken before the request so the return value can tell whether the visible state
        // changed.
        String before = state(c);
        for (String url : SERVERS) {
            try {
                JSONObject req = new JSONObject();
                req.put("device", deviceId(c));
                req.put("version", versionName(c));
                req.put("versionCode", versionCode(c));
                req.put("trialStart", trialStart(c));
                req.put("model", Build.MANUFACTURER + " " + Build.MODEL);
                JSONObject res = new JSONObject(post(url, req.toString()));
                // Подпись проверяется по сырым байтам payload.
                byte[] payloadBytes = Base64.decode(res.getString("payload"), Base64.DEFAULT);
                PublicKey pk = KeyFactory.getInstance("EC").generatePublic(
                        new X509EncodedKeySpec(Base64.decode(SERVER_KEY, Base64.DEFAULT)));
                java.security.Signature s = java.security.Signature.getInstance("SHA256withECDSA");
                s.initVerify(pk);
                s.update(payloadBytes);
                // An unverified reply is skipped, as is a reply addressed to another device. Only
                // the first reply that passes both checks is applied.
                if (!s.verify(Base64.decode(res.getString("sig"), Base64.DEFAULT))) continue;
                JSONObject p = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
                // Ответ должен быть выдан этому устройству.
                if (!deviceId(c).equals(p.optString("device"))) continue;
                SharedPreferences.Editor e = sp.edit();
                // Серверное время тоже двигает монотонные часы вперёд.
                long serverTime = p.optLong("serverTime", 0);
                if (serverTime > sp.getLong("lastSeen", 0)) e.putLong("lastSeen", serverTime);
                boolean revoked = p.optBoolean("revoked", false);
                e.putBoolean("revoked", revoked);
                // При отзыве продление обнуляется, а код удаляется.
                if (!revoked) {
                    // A missing grantUntil clears any earlier grant to 0.
                    e.putLong("grant", p.optLong("grantUntil", 0));
                } else {
                    e.putLong("grant", 0);
                    e.remove("code");
                }
                // Конец триала, если его прислал сервер.
                if (p.optLong("trialEnds", 0) > 0) e.putLong("trialEnds", p.optLong("trialEnds"));
                e.putInt("minVersionCode", p.optInt("minVersionCode", 0))
                        .putString("updateMessage", p.optString("updateMessage", ""));
                org.json.JSONObject cfg = p.optJSONObject("config");
                String serverConfig = cfg == null ? "{}" : cfg.toString();
                String before2 = sp.getString("config", "{}");
                // Saving configVersionCode = vc here lifts the version-change bypass of the hourly
                // throttle until the next update.
                e.putString("config", serverConfig).putInt("configVersionCode", vc)
                        .putLong("lastCheckin", System.currentTimeMillis())
                        .apply();
                // Runs after apply() so trialStart(c) sees the values just written. It only ever
                // moves the start earlier.
                serverStart(c, p.optLong("trialStart", 0));
                return cfgVc != vc
                        || !before.equals(state(c)) || !serverConfig.equals(before2);
            } catch (Exception ignore) {
                // Нет сети / сервер недоступен — пробуем следующий адрес.
            }
        }
        return false;
    }

    /** join / sync / leave — запросы к серверу для связи с тренером. */
    static String trainerCall(Context c, String action, String body) {
        // The action is spliced into the URL path, so only these three words are allowed.
        if (!action.matches("join|sync|leave")) return "{\"ok\":false}"; // никаких странных путей
        for (String url : SERVERS) {
            try {
                JSONObject req = new JSONObject(body);
                req.put("device", deviceId(c));
                // post reports any non-200 status as IllegalStateException("HTTP <code>"). Only
                // 403 stops the loop; other statuses and "too big" fall through to the next
                // address.
                return post(url.replace("/v1/checkin", "/v1/trainer/" + action), req.toString());
            } catch (IllegalStateException e) {
                // 403 сервера — устройство не связано с тренером.
                if ("HTTP 403".equals(e.getMessage())) {
                    return "{\"ok\":false,\"unlinked\":true,\"error\":"
                            + "\"Связь с тренером не найдена. Подключись заново.\"}";
                }
            } catch (Exception ignore) {
                // пробуем следующий адрес
            }
        }
        try {
            return new JSONObject().put("ok", false)
                    .put("error", "Нет связи с сервером KORS. Проверь интернет.").toString();
        } catch (Exception e) {
            return "{\"ok\":false}";
        }
    }

    /** POST с JSON-телом; ответ не больше ~1 МБ, любой код кроме 200 — исключение. */
    private static String post(String url, String json) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(8_000);
        conn.setReadTimeout(15_000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("User-Agent", "KORS-FIT");
        try (OutputStream o = conn.getOutputStream()) {
            o.write(json.getBytes(StandardCharsets.UTF_8));
        }
        if (conn.getResponseCode() != 200) throw new IllegalStateException("HTTP " + conn.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream i = conn.getInputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = i.read(buf)) != -1) {
                out.write(buf, 0, n);
                // The limit is checked after each write, so up to about 1,000,000 + 4096 bytes can
                // be buffered before the throw.
                if (out.size() > 1_000_000) throw new IllegalStateException("too big"); // не жрём что дадут
            }
        } finally {
            conn.disconnect();
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /** Главный гейт: true = приложение должно быть заперто. */
    static boolean locked(Context c) {
        return !lockReason(c).isEmpty();
    }

    /** Сводка состояния для интерфейса. */
    static String state(Context c) {
        JSONObject o = new JSONObject();
        try {
            long now = now(c);
            long tStart = Math.max(TRIAL_FLOOR, trialStart(c));
            long tEnd = trialEnd(c);
            // Partial days round up and the result is never negative. For example, 1.2 days left
            // shows 2, and a past end shows 0.
            int daysLeft = (int) Math.max(0, Math.ceil((tEnd - now) / (double) DAY));
            long licenseUntil = licenseUntil(c);
            boolean licensed = licenseUntil == -1 || licenseUntil > now;
            o.put("deviceId", deviceId(c));
            o.put("trialStart", tStart);
            o.put("trialEnds", tEnd);
            o.put("daysLeft", daysLeft);
            o.put("licensed", licensed);
            // An expired license date is reported as 0 rather than the old timestamp.
            o.put("licenseUntil", licensed ? licenseUntil : 0); // -1 = бессрочно, 0 = нет
            String reason = lockReason(c);
            o.put("locked", !reason.isEmpty());
            o.put("reason", reason);                     // update | offline | revoked | trial | ''
            o.put("updateMessage", prefs(c).getString("updateMessage", ""));
            o.put("lastCheckin", prefs(c).getLong("lastCheckin", 0));
        } catch (Exception ignore) {}
        return o.toString();
    }

    /** Активировать код. Возвращает { ok, error?, licenseUntil? }. */
    static String activate(Context c, String code) {
        JSONObject o = new JSONObject();
        try {
            String s = clean(code);
            long until = check(c, s); // throws, если не наш / другое устройство / просрочен
            // Stores the cleaned code and clears a previous revocation. Later checkins can set
            // "revoked" again and remove the code.
            prefs(c).edit().putString("code", s).putBoolean("revoked", false).apply();
            o.put("ok", true).put("licenseUntil", until);
        } catch (Exception e) {
            try { o.put("ok", false).put("error", e.getMessage()); } catch (Exception ignore) {}
        }
        return o.toString();
    }

    /** Проверить код. Возвращает срок действия (мс; -1 бессрочно), кидает с причиной. */
    private static long check(Context c, String raw) throws Exception {
        byte[] blob = unbase32(clean(raw));
        // данные(11: версия, устройство(6), срок(2), ещё 2 байта) + подпись(64)
        if (blob == null || blob.length != 75 || blob[0] != 1)
            throw new IllegalArgumentException("Код не распознан. Скопируй его из письма целиком.");

        byte[] payload = Arrays.copyOf(blob, 11);
        byte[] rs = Arrays.copyOfRange(blob, 11, 75);

        PublicKey pk = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
        java.security.Signature s = java.security.Signature.getInstance("SHA256withECDSA");
        s.initVerify(pk);
        s.update(payload);
        // The 11 payload bytes are signed as a whole, so bytes 9–10 are covered by the signature
        // even though nothing here reads them.
        if (!s.verify(der(rs))) throw new IllegalArgumentException("Код не подходит. Проверь, что скопировал его без ошибок.");

        if (!Arrays.equals(Arrays.copyOfRange(payload, 1, 7), deviceBytes(c)))
            throw new IllegalArgumentException("Этот код выдан для другого телефона. Напиши нам — пришлём код для этого.");

        // Big-endian day count from CODE_EPOCH. 0xFFFF is reserved for unlimited.
        int days = ((payload[7] & 0xFF) << 8) | (payload[8] & 0xFF);
        if (days == 0xFFFF) return -1;                     // бессрочно
        // The code is valid through the end of its day. For example, days = 0 gives CODE_EPOCH + 1
        // day, and days = 30 gives CODE_EPOCH + 31 days.
        long until = CODE_EPOCH + (days + 1L) * DAY;
        if (until <= now(c)) throw new IllegalArgumentException("Срок действия этого кода закончился.");
        return until;
    }

    private static String clean(String s) {
        if (s == null) return "";
        // Strips dashes, spaces and any character outside the base32 alphabet, including digits 0,
        // 1, 8 and 9. Grouped or lower-case input therefore decodes the same.
        return s.toUpperCase().replaceAll("[^A-Z2-7]", "");
    }

    // ---- службы DER/ECDSA + Base32 ----

    /** Подпись r||s (по 32 байта) в DER-последовательность для Signature.verify. */
    private static byte[] der(byte[] rs) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] r = integer(Arrays.copyOfRange(rs, 0, 32));
        byte[] s = integer(Arrays.copyOfRange(rs, 32, 64));
        o.write(0x30);
        // Short-form DER length is enough: each INTEGER is at most 2 + 33 bytes, so the body never
        // exceeds 70 bytes (< 128).
        o.write(r.length + s.length);
        o.write(r, 0, r.length);
        o.write(s, 0, s.length);
        return o.toByteArray();
    }

    /** DER INTEGER: без ведущих нулей, с нулём впереди, если старший бит установлен. */
    private static byte[] integer(byte[] v) {
        int i = 0;
        while (i < v.length - 1 && v[i] == 0) i++;
        boolean pad = (v[i] & 0x80) != 0;
        // Example: a 32-byte value starting 0x80 needs a 0x00 prefix, giving len 33 and 35 bytes
        // in total.
        int len = v.length - i + (pad ? 1 : 0);
        byte[] out = new byte[2 + len];
        out[0] = 0x02;
        out[1] = (byte) len;
        System.arraycopy(v, i, out, 2 + (pad ? 1 : 0), v.length - i);
        return out;
    }

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    static String base32(byte[] b) {
        StringBuilder sb = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte x : b) {
            buffer = (buffer << 8) | (x & 0xFF);
            bits += 8;
            while (bits >= 5) {
                sb.append(ALPHABET.charAt((buffer >> (bits - 5)) & 0x1F));
                bits -= 5;
            }
        }
        // Leftover bits are padded with zeros on the right. No '=' padding is added.
        if (bits > 0) sb.append(ALPHABET.charAt((buffer << (5 - bits)) & 0x1F));
        return sb.toString();
    }

    static byte[] unbase32(String s) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char ch : s.toCharArray()) {
            int v = ALPHABET.indexOf(ch);
            if (v < 0) return null;
            buffer = (buffer << 5) | v;
            bits += 5;
            // Once 8 bits are collected a byte is emitted. At most 7 trailing bits are dropped,
            // and only the low bits of the buffer are ever read, so its int overflow does no harm.
            if (bits >= 8) {
                o.write((buffer >> (bits - 8)) & 0xFF);
                bits -= 8;
            }
        }
        return o.toByteArray();
    }
}
