/*
 * Builds the update screen in code: a status text, a horizontal progress bar and two buttons that
 * start hidden. It gives UpdateController a listener that hands each state string to show on the
 * main thread. show parses that string as JSON and sets the text, the bar and which buttons are
 * visible from its status. The buttons call the controller's retry and install, and the lifecycle
 * callbacks call resume, pause and close.
 */
package nl.elnofen.papiago;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Package-private so the tests in this package can read text, bar, retry and install directly.
     */
    TextView text;
    ProgressBar bar;
    Button retry, install;
    private UpdateController controller;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setPadding(32, 32, 32, 32);
        text = new TextView(this);
        // The horizontal style with its default maximum of 100 gives a bar that shows percentages;
        // it stays hidden until the status is downloading.
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setVisibility(View.GONE);
        retry = button("Opnieuw proberen");
        install = button("Update installeren");
        screen.addView(text); screen.addView(bar); screen.addView(retry); screen.addView(install);
        setContentView(screen);
        // runOnUiThread runs show at once on the main thread and otherwise posts it there, so the
        // views are only touched on that thread.
        controller = new UpdateController(this, state -> runOnUiThread(() -> show(state)));
        retry.setOnClickListener(view -> controller.retry());
        install.setOnClickListener(view -> controller.install());
    }

    private Button button(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setVisibility(View.GONE);
        return button;
    }

    /**
     * Needs the keys status, message, installed, latest, notes and progress; bad JSON or a missing
     * key throws, and the empty catch leaves the screen as it was.
     */
    private void show(String snapshot) {
        try {
            JSONObject state = new JSONObject(snapshot);
            String status = state.getString("status");
            StringBuilder shown = new StringBuilder(state.getString("message"))
                .append("\n\nGeïnstalleerde versie: ").append(state.getString("installed"));
            // An empty latest leaves out the newest-version line and the notes.
            if (!state.getString("latest").isEmpty())
                shown.append("\nNieuwste versie: ").append(state.getString("latest")).append("\n\n").append(state.getString("notes"));
            text.setText(shown);
            int progress = state.getInt("progress");
            bar.setVisibility("downloading".equals(status) ? View.VISIBLE : View.GONE);
            // A negative progress gives a moving bar with progress 0, so -1 becomes indeterminate
            // at 0; 25 gives a filled quarter.
            bar.setIndeterminate(progress < 0);
            bar.setProgress(Math.max(progress, 0));
            retry.setVisibility("error".equals(status) ? View.VISIBLE : View.GONE);
            install.setVisibility("ready".equals(status) || "install_permission".equals(status) ? View.VISIBLE : View.GONE);
        } catch (Exception ignored) { }
    }

    /**
     * The controller is paused before super.onPause and closed before super.onDestroy, so it stops
     * before the activity is torn down.
     */
    @Override protected void onResume() { super.onResume(); controller.resume(); }
    @Override protected void onPause() { controller.pause(); super.onPause(); }
    @Override protected void onDestroy() { controller.close(); super.onDestroy(); }
}
