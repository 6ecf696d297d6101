/*
 * Tests the manifest check at start: a server error followed by a retry, a newer release that
 * starts its download, an oversized or invalid manifest, and a quick pause and resume that asks
 * the server nothing new.
 */
package nl.elnofen.papiago;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

public class StartCheckTest extends AppCase {
    @Test
    public void startShowsErrorThenCurrentAfterRetry() throws Exception {
        // A 500 answer must show the error with the retry button.
        answer = 500;
        MainActivity activity = start();
        await("Updatecontrole mislukt.");
        assertEquals(View.VISIBLE, activity.retry.getVisibility());
        answer = 200;
        activity.retry.performClick();
        await("Je gebruikt de nieuwste versie.");
        assertEquals(View.GONE, activity.retry.getVisibility());
        assertEquals(View.GONE, activity.install.getVisibility());
    }

    @Test
    public void newerReleaseStartsTheDownload() throws Exception {
        startDownload();
        // Request 1 is the app's, since id 0 is the placeholder from serve.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(1));
        assertEquals("https://updates.example/PapiaGo-2.0.5.apk", request.getUri().toString());
        assertEquals("papiago-update-25.apk", request.getDestination().getLastPathSegment());
    }

    @Test
    public void oversizedOrInvalidManifestGivesError() throws Exception {
        String manifest = release(25).toString();
        // Trailing spaces keep the JSON valid and pad the body to 32,769 characters, so only its
        // length can cause the error.
        body = manifest + " ".repeat(32_769 - manifest.length());
        MainActivity activity = start();
        await("Updatecontrole mislukt.");
        body = release(25).put("sha256", "none").toString();
        activity.retry.performClick();
        // Waiting for the checking text first ensures the error that follows comes from the retry
        // and not from the one already on screen.
        await("wordt gecontroleerd");
        await("Updatecontrole mislukt.");
    }

    @Test
    public void pauseAndResumeWithinAMinuteOnlyRepublishes() throws Exception {
        start();
        await("Je gebruikt de nieuwste versie.");
        app.pause().resume();
        await("Je gebruikt de nieuwste versie.");
        // serve set the counter to 0, so 1 means only the check at start reached the server.
        assertEquals(1, requests.get());
    }
}
