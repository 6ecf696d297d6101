/*
 * Tests the download, verify and install path using Robolectric's DownloadManager and
 * PackageManager shadows. Each test starts with startDownload, whose manifest offers version_code
 * 25. It then plays the device: transfer sets the status and byte counts of the stored request and
 * moves the clock on. finish writes the file, registers its archive info and gives the installed
 * package signer "0a0b". Tests then check the screen, the buttons, the id stored in
 * "papiago_updates" and the intents started.
 */
package nl.elnofen.papiago;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

public class DownloadInstallTest extends AppCase {
    /**
     * Gives -1 when no download id is stored.
     */
    private long storedId() { return app.get().getSharedPreferences("papiago_updates", Context.MODE_PRIVATE).getLong("id", -1L); }

    /** Plays the device's transfer of the stored download, one poll of the app's. */
    private void transfer(int status, long done) {
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(storedId()));
        request.setStatus(status);
        // With a total of 12,000,000 bytes, 3,000,000 done means 25 percent.
        request.setTotalSize(12_000_000L);
        request.setBytesSoFar(done);
        // The main looper is paused under Robolectric, so moving its clock on by a second runs the
        // tasks that fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static SigningInfo signers(String hex) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {new Signature(hex)});
        return info;
    }

    /** The device finishes the download with these bytes, whose archive has this version code and signer. */
    private void finish(byte[] bytes, int code, String signer) throws Exception {
        File file = new File(shadowOf(shadowOf(downloads).getRequest(storedId())).getDestination().getPath());
        Files.write(file.toPath(), bytes);
        PackageManager manager = app.get().getPackageManager();
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.get().getPackageName();
        archive.setLongVersionCode(code);
        archive.signingInfo = signers(signer);
        shadowOf(manager).setPackageArchiveInfo(file.getAbsolutePath(), archive);
        // The installed app's signer is "0a0b", so only archives signed "0a0b" match it.
        shadowOf(manager).getInternalMutablePackageInfo(archive.packageName).signingInfo = signers("0a0b");
        // Reports success with exactly the written length as bytes done.
        transfer(DownloadManager.STATUS_SUCCESSFUL, bytes.length);
    }

    @Test
    public void downloadReportsProgressAndPauseAndReusesTheStoredId() throws Exception {
        MainActivity activity = startDownload();
        transfer(DownloadManager.STATUS_RUNNING, 3_000_000L);
        assertEquals(25, activity.bar.getProgress());
        transfer(DownloadManager.STATUS_PAUSED, 3_000_000L);
        assertTrue(screen().contains("Download wacht op een verbinding."));
        // The second count is the placeholder from serve plus the app's one download, so the new
        // activity reuses the stored id instead of enqueueing again.
        app.pause().stop().destroy();
        start();
        await("Download wacht op een verbinding.");
        assertEquals(2, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void failedAndOversizedDownloadsEndInError() throws Exception {
        MainActivity activity = startDownload();
        transfer(DownloadManager.STATUS_FAILED, 0L);
        assertTrue(screen().contains("Download onderbroken."));
        assertEquals(View.VISIBLE, activity.retry.getVisibility());
        activity.retry.performClick();
        // Id 0 is the placeholder and 1 the failed download, so the retry's new download is 2.
        assertEquals(2L, storedId());
        // 50 MiB plus one byte, 52,428,801, must end in the error and remove request 2.
        transfer(DownloadManager.STATUS_RUNNING, 50L * 1024 * 1024 + 1);
        assertTrue(screen().contains("Download onderbroken."));
        assertNull(shadowOf(downloads).getRequest(2L));
    }

    @Test
    public void verifyRejectsAnotherHashSignerOrVersionThenAcceptsTheRelease() throws Exception {
        MainActivity activity = startDownload();
        byte[] other = APK.clone();
        other[0] = 8;
        // One byte changed, so the hash differs; signer "0c0d" against the installed "0a0b";
        // version 26 against the offered 25. Each must clear the stored id, and retry starts a
        // fresh download for the next case.
        Object[][] bad = {{other, 25, "0a0b"}, {APK, 25, "0c0d"}, {APK, 26, "0a0b"}};
        for (Object[] archive : bad) {
            finish((byte[]) archive[0], (Integer) archive[1], (String) archive[2]);
            await("Het installatiebestand is niet geldig.");
            assertEquals(-1L, storedId());
            activity.retry.performClick();
        }
        finish(APK, 25, "0a0b");
        await("De update staat klaar.");
        assertEquals(View.VISIBLE, activity.install.getVisibility());
    }

    @Test
    public void installAsksPermissionThenHandsTheProviderUriOn() throws Exception {
        MainActivity activity = startDownload();
        finish(APK, 25, "0a0b");
        await("De update staat klaar.");
        activity.install.performClick();
        // Install permission is not granted yet, so the first tap must open the unknown-sources
        // settings page for this package.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:nl.elnofen.papiago", settings.getDataString());
        assertTrue(screen().contains("Sta installeren vanuit PapiaGo toe"));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Returning from settings is played as pause then resume, after which the app must start
        // the installer view with the provider uri.
        app.pause().resume();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://nl.elnofen.papiago.updates/apk", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The read goes through the ContentResolver to UpdateProvider.openFile and must return the
        // bytes of APK.
        try (InputStream input = activity.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(APK, input.readAllBytes());
        }
    }

    @Test
    public void pausedAndClosedActivitiesGetNoMoreStates() throws Exception {
        MainActivity activity = startDownload();
        app.pause();
        // While paused, the 25 percent state is not shown; the resume must then deliver it.
        transfer(DownloadManager.STATUS_RUNNING, 3_000_000L);
        assertEquals(0, activity.bar.getProgress());
        app.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(25, activity.bar.getProgress());
        app.pause().stop().destroy();
        // The 500 ms delay holds the check's answer until after the activity is destroyed; a
        // second later the screen must still show the checking text, so the late answer reached no
        // view.
        delay = 500;
        start();
        app.pause().stop().destroy();
        Thread.sleep(1_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen().contains("wordt gecontroleerd"));
    }
}
