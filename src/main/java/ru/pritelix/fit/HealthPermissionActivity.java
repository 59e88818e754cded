/*
 * Shows a single screen of static text that describes which health data is read, how it is used
 * and how access can be revoked or the data cleared.
 */
package ru.pritelix.fit;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

/** Explains which Health Connect data the app reads. */
public class HealthPermissionActivity extends Activity {
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // Padding values are raw pixels, while the text size is in scale-independent pixels by
        // default.
        text.setPadding(40, 48, 40, 48);
        text.setTextSize(17);
        text.setTextColor(Color.rgb(23, 38, 58));
        text.setBackgroundColor(Color.rgb(248, 250, 255));
        text.setText("KORS FIT читает из Health Connect только разрешённые вами "
            + "пульс, кислород, шаги, активные и общие калории — в том числе записанные "
            + "приложениями других часов и браслетов (Mi Fitness, Zepp, Garmin Connect, "
            + "Fitbit и др.). Данные показываются на этом телефоне и не отправляются в "
            + "ChatGPT без отдельного включения передачи контекста. Разрешения можно "
            + "отозвать в настройках Android → Health Connect. Локальные данные удаляются "
            + "вместе с данными приложения или через очистку приложения.");
        setContentView(text);
    }
}
