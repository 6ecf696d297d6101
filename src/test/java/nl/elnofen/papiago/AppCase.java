/*
 * Before each test, serve resets what the fake manifest server answers. It then starts one shared
 * HttpServer on loopback, at the port and path taken from the system property papiago.manifest.
 * Tests call start or startDownload, then await, which drives the main looper until the screen
 * shows a phrase. release builds a manifest whose size and sha256 match APK, the bytes the tests
 * later write as the finished download.
 */
package nl.elnofen.papiago;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs MainActivity against a release manifest server on the loopback port that the build sets. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    static final byte[] APK = new byte[4_000];
    /**
     * Set by tests on the test thread and read by the server's handler thread; volatile makes each
     * write visible there.
     */
    static final AtomicInteger requests = new AtomicInteger();
    static volatile int answer;
    static volatile String body;
    static volatile long delay;
    /**
     * Static and started only once; later calls of serve only reset the answer fields.
     */
    private static HttpServer server;
    ActivityController<MainActivity> app;
    DownloadManager downloads;

    @Before
    public void serve() throws Exception {
        downloads = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        // Robolectric numbers its first request 0, which the app takes as no download.
        downloads.enqueue(new DownloadManager.Request(Uri.parse("https://updates.example/none")));
        // By default the manifest offers the app's own CODE, which the tests expect to show as up
        // to date.
        answer = 200; body = release(UpdateController.CODE).toString(); delay = 0; requests.set(0);
        if (server != null) return;
        URI manifest = URI.create(System.getProperty("papiago.manifest"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), manifest.getPort()), 0);
        server.createContext(manifest.getPath(), exchange -> {
            requests.incrementAndGet();
            // A test can set delay to hold the answer back, as the closed-activity test does with
            // 500 ms.
            try { Thread.sleep(delay); } catch (InterruptedException ignored) { }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The status is sent as set, so a 500 still carries the body.
            exchange.sendResponseHeaders(answer, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    static JSONObject release(int code) throws Exception {
        // Replaces the size and hash of the base manifest with those of APK, so a download holding
        // exactly APK passes the hash check.
        return ValidateManifestTest.manifest(code).put("size", APK.length)
            .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(APK)));
    }

    MainActivity start() {
        // setup drives create, start and resume, so onResume already calls controller.resume.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        return app.get();
    }

    /** Starts the app against a newer release, whose download it then starts by itself. */
    MainActivity startDownload() throws Exception {
        body = release(25).toString();
        MainActivity activity = start();
        await("Update wordt automatisch gedownload.");
        return activity;
    }

    String screen() { return app.get().text.getText().toString(); }

    /** Lets the controller's threads answer, then runs what they posted, until the screen shows text. */
    void await(String text) throws InterruptedException {
        // At most 500 rounds of 10 ms sleep, about five seconds plus idling time, before failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (screen().contains(text)) return;
            Thread.sleep(10);
        }
        fail("screen never showed \"" + text + "\" but: " + screen());
    }
}
