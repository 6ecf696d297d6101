package nl.elnofen.papiago;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its host here: launches MainActivity under Robolectric and prints what the
 * screen shows each time it changes, for 10 seconds. Run with
 * mvn -q test -Dtest=StartApp -Dpapiago.manifest=http://127.0.0.1:PORT/papiago-update.php
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        String last = "";
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String shown = "----\n" + activity.text.getText() + (activity.bar.getVisibility() != View.VISIBLE ? ""
                : "\nVoortgang: " + (activity.bar.isIndeterminate() ? "onbekend" : activity.bar.getProgress() + "%"))
                + shown(activity.retry) + shown(activity.install);
            if (!shown.equals(last)) System.out.println(last = shown);
            Thread.sleep(100);
        }
        app.pause().stop().destroy();
    }

    private static String shown(Button button) {
        return button.getVisibility() == View.VISIBLE ? "\n[" + button.getText() + "]" : "";
    }
}
