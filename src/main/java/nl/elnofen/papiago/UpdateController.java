/*
 * Runs an in-app self-update flow for an Android activity. A background thread fetches and
 * validates a JSON release manifest; if it names a higher version code than the built-in one, a
 * DownloadManager download is enqueued on the main looper and polled there once a second. When the
 * download completes, another thread checks the file's size, SHA-256, package name, version code
 * and signers before the state becomes "ready", and install() then hands a content URI to the
 * system installer. Each state change reaches the listener as a JSON snapshot, and the host is
 * expected to call resume(), pause() and close() from its lifecycle.
 */
package nl.elnofen.papiago;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

final class UpdateController {
    static final String VERSION = "2.0.4";
    static final int CODE = 24;
    /**
     * The manifest address can be replaced at startup through the papiago.manifest system
     * property; the download URL it returns must still pass the HOST check.
     */
    private static final URI MANIFEST = URI.create(
        System.getProperty("papiago.manifest", "https://updates.example/papiago-update.php"));
    private static final String HOST = "updates.example";

    private final Activity activity;
    private final Consumer<String> listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = () -> pollDownload();
    private final SharedPreferences prefs;
    private final DownloadManager downloads;
    /**
     * Status takes the values checking, available, current, error, downloading, verifying, ready
     * and install_permission; only current counts as allowed.
     */
    private String status = "checking";
    private String message = "De nieuwste versie wordt gecontroleerd.";
    /**
     * Percentage from 0 to 100, or -1 when the total size is unknown or no download is running.
     */
    private int progress = -1;
    private JSONObject release;
    private File apkFile;
    /**
     * busy blocks overlapping manifest checks, foreground gates install(), waitingPermission marks
     * a trip to the unknown-sources settings, and verifiedFile becomes true only after
     * verifyDownload passes.
     */
    private boolean busy = false, closed = false, foreground = false, waitingPermission = false, verifiedFile = false;
    /**
     * downloadId of -1 or less means no download is tracked; lastCheck throttles unforced checks
     * to one per 60 seconds.
     */
    private long downloadId = -1L, lastCheck = 0L;

    UpdateController(Activity activity, Consumer<String> listener) {
        this.activity = activity;
        this.listener = listener;
        prefs = activity.getSharedPreferences("papiago_updates", Activity.MODE_PRIVATE);
        downloads = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
    }

    synchronized boolean allowed() { return "current".equals(status); }
    /**
     * required is simply the negation of allowed(), so every state except current reports the
     * update as required; a JSON failure yields an empty object.
     */
    synchronized String snapshot() {
        try {
            JSONObject state = new JSONObject();
            state.put("status", status);
            state.put("message", message);
            state.put("installed", VERSION);
            state.put("latest", release == null ? "" : release.optString("version"));
            state.put("progress", progress);
            state.put("required", !allowed());
            state.put("notes", release == null ? "" : release.optString("notes"));
            return state.toString();
        } catch (Exception ignored) { return "{}"; }
    }
    /**
     * publish runs on the caller's thread, so the listener is also called from the check and
     * verify worker threads, not only the main thread.
     */
    private void publish() { if (!closed) listener.accept(snapshot()); }
    private synchronized void state(String value, String text) { status = value; message = text; publish(); }

    /**
     * Does nothing while closed, while a check is running, or while a download or verification is
     * active. Example: resume at 0 s starts a check; resume at 30 s only republishes the current
     * state.
     */
    synchronized void check(boolean force) {
        if (closed || busy) return;
        if (downloadId > 0 && ("downloading".equals(status) || "verifying".equals(status))) return;
        if (!force && System.currentTimeMillis() - lastCheck < 60_000L) { publish(); return; }
        busy = true; lastCheck = System.currentTimeMillis(); progress = -1;
        state("checking", "De nieuwste versie wordt gecontroleerd.");
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) MANIFEST.toURL().openConnection();
                connection.setConnectTimeout(12_000); connection.setReadTimeout(12_000);
                // With redirects disabled, any 3xx answer is not HTTP_OK and ends as an error
                // instead of being followed.
                connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
                String body;
                try (InputStream input = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4_096]; int count;
                    while ((count = input.read(buffer)) != -1) {
                        // The body is capped at 32768 bytes; a 40 KB response throws and ends in
                        // the error state.
                        if (out.size() + count > 32_768) throw new IOException();
                        out.write(buffer, 0, count);
                    }
                    body = out.toString("UTF-8");
                }
                JSONObject remote = new JSONObject(body);
                validateManifest(remote);
                // release is stored and busy cleared under the lock before branching, so the
                // posted download() sees the new release.
                synchronized (UpdateController.this) { release = remote; busy = false; }
                // Only a strictly higher version_code starts a download; an equal code means
                // current, and a lower one was already rejected by validateManifest.
                if (remote.getInt("version_code") > CODE) {
                    state("available", "Er is een verplichte update. De download start automatisch.");
                    // The download is posted to the main looper, so enqueueing and the poll loop
                    // run on the main thread.
                    handler.post(() -> download(false));
                } else {
                    downloadId = -1; verifiedFile = false; state("current", "Je gebruikt de nieuwste versie.");
                }
            } catch (Exception error) {
                // Network errors, non-200 codes, oversized bodies, bad JSON and validation
                // failures all end in the error state.
                synchronized (UpdateController.this) { busy = false; }
                state("error", "Updatecontrole mislukt. Controleer je internet en probeer opnieuw. Je voortgang blijft bewaard.");
            } finally { if (connection != null) connection.disconnect(); }
        }, "PapiaGo-version-check").start();
    }

    // Rejects manifests with implausible versions, sizes or a download URL outside the update host.
    static void validateManifest(JSONObject remote) throws Exception {
        // Example: with CODE 24, a version_code of 23 throws, while 24 with minimum 1..24, version
        // "2.0.4", a 64-char lowercase hex hash and a size between 1000 bytes and 50 MiB passes.
        int version = remote.getInt("version_code");
        int minimum = remote.getInt("minimum_version_code");
        if (version < CODE || minimum < 1 || minimum > version || version > 10_000_000 ||
            !remote.getString("version").matches("[0-9]+\\.[0-9]+\\.[0-9]+") ||
            !remote.getString("sha256").matches("[a-f0-9]{64}") ||
            remote.getLong("size") < 1_000L || remote.getLong("size") > 50L * 1024 * 1024)
            throw new IOException("invalid release");
        // Example: https on HOST with the path /PapiaGo-2.1.0.apk passes; adding ?v=2, a user part
        // or port 8443 throws.
        URI download = new URI(remote.getString("url"));
        if (!"https".equals(download.getScheme()) || !HOST.equals(download.getHost()) ||
            (download.getPort() != -1 && download.getPort() != 443) || download.getUserInfo() != null ||
            download.getQuery() != null || download.getFragment() != null || !download.getPath().matches(
            "/PapiaGo-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk"))
            throw new IOException("invalid host");
    }

    /**
     * Skips unless a newer release is known and no download or verification is in progress.
     */
    synchronized void download(boolean force) {
        if (closed || release == null || release.optInt("version_code") <= CODE ||
            "downloading".equals(status) || "verifying".equals(status)) return;
        try {
            // A saved download id is reused only when this version-code-and-hash identity matches
            // the stored one and force is false.
            String identity = release.getInt("version_code") + ":" + release.getString("sha256");
            File directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (directory == null) throw new IOException();
            apkFile = new File(directory, "papiago-update-" + release.getInt("version_code") + ".apk");
            verifiedFile = false;
            if (force || !identity.equals(prefs.getString("identity", ""))) downloadId = -1L;
            else downloadId = prefs.getLong("id", -1L);
            // For a fresh download, the previous DownloadManager entry and any old file are
            // removed first so the new file is written from scratch.
            if (downloadId <= 0) {
                long old = prefs.getLong("id", -1L);
                if (old > 0) downloads.remove(old);
                if (apkFile.exists() && !apkFile.delete()) throw new IOException();
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(release.getString("url")))
                    .setTitle("PapiaGo " + release.getString("version"))
                    .setDescription("De nieuwste PapiaGo-update wordt gedownload.")
                    .setMimeType("application/vnd.android.package-archive")
                    .setAllowedOverRoaming(false).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setDestinationUri(Uri.fromFile(apkFile));
                downloadId = downloads.enqueue(request);
                // The id and identity persist so a later run can reattach to the same download
                // instead of starting over.
                prefs.edit().putLong("id", downloadId).putString("identity", identity).apply();
            }
            progress = 0; state("downloading", "Update wordt automatisch gedownload.");
            // Removing pending callbacks before posting keeps a single poll loop running.
            handler.removeCallbacks(poll); handler.post(poll);
        } catch (Exception error) {
            downloadId = -1; state("error", "De download kon niet starten. Tik op Opnieuw proberen.");
        }
    }

    /**
     * Runs on the main looper and stops on its own once status leaves downloading, or after close.
     */
    private synchronized void pollDownload() {
        if (closed || downloadId <= 0 || !"downloading".equals(status)) return;
        try (Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(downloadId))) {
            // A missing row, for example after the entry was removed, counts as a failed download.
            if (cursor == null || !cursor.moveToFirst()) { failedDownload(); return; }
            int downloadStatus = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (downloadStatus == DownloadManager.STATUS_FAILED) { failedDownload(); return; }
            if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                state("verifying", "Download gereed. Het installatiebestand wordt gecontroleerd.");
                verifyDownload();
                return;
            }
            long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            long done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            // Downloads growing past 50 MiB are cancelled, matching the manifest size limit.
            if (done > 50L * 1024 * 1024) { downloads.remove(downloadId); failedDownload(); return; }
            // Example: 3000000 of 12000000 bytes gives 25; an unknown total gives -1.
            progress = total > 0 ? (int)Math.min(100L, done * 100 / total) : -1;
            message = downloadStatus == DownloadManager.STATUS_PAUSED
                ? "Download wacht op een verbinding. Je kunt de app open laten staan."
                : "Update wordt automatisch gedownload.";
            // Only this still-running branch reschedules the poll; failure and success branches
            // end the loop.
            publish(); handler.postDelayed(poll, 1_000L);
        } catch (Exception error) { failedDownload(); }
    }

    /**
     * Dropping the saved id makes the next download() enqueue a new download even if the identity
     * still matches.
     */
    private void failedDownload() {
        downloadId = -1; prefs.edit().remove("id").apply();
        state("error", "Download onderbroken. Tik op Opnieuw proberen om opnieuw te downloaden.");
    }

    private void verifyDownload() {
        // Captures the release at this moment so a manifest arriving during hashing does not
        // change what is checked.
        JSONObject expected = release;
        new Thread(() -> {
            try {
                // The size comparison runs first because it is cheaper than hashing the whole
                // file.
                if (apkFile == null || apkFile.length() != expected.getLong("size")) throw new IOException();
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = new FileInputStream(apkFile)) {
                    byte[] buffer = new byte[32_768]; int count;
                    while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
                }
                StringBuilder actual = new StringBuilder();
                // Lowercase two-digit hex, matching the format validateManifest requires for
                // sha256.
                for (byte part : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", part & 0xff));
                if (!actual.toString().equals(expected.getString("sha256"))) throw new IOException();
                PackageManager manager = activity.getPackageManager();
                // API 28 and later read signing certificates; older versions read the legacy
                // signatures field.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
                PackageInfo archive = manager.getPackageArchiveInfo(apkFile.getAbsolutePath(), flags);
                PackageInfo current = manager.getPackageInfo(activity.getPackageName(), flags);
                // The archive must parse as a package with this app's own package name.
                if (archive == null || !activity.getPackageName().equals(archive.packageName)) throw new IOException();
                long archiveCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? archive.getLongVersionCode() : archive.versionCode;
                // The APK's own version code must equal the manifest's version_code.
                if (archiveCode != expected.getInt("version_code")) throw new IOException();
                // The update must be signed by exactly the same signers as the installed app.
                Signature[] archiveSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? archive.signingInfo.getApkContentsSigners() : archive.signatures;
                Signature[] currentSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? current.signingInfo.getApkContentsSigners() : current.signatures;
                // The signer arrays are compared position by position, so the order of signers
                // must also match.
                if (archiveSignatures == null || currentSignatures == null ||
                    archiveSignatures.length != currentSignatures.length) throw new IOException();
                for (int i = 0; i < archiveSignatures.length; i++)
                    if (!archiveSignatures[i].equals(currentSignatures[i])) throw new IOException();
                synchronized (UpdateController.this) { verifiedFile = true; progress = 100; }
                state("ready", "De update staat klaar. Tik op Update installeren.");
            } catch (Exception ignored) {
                // Any failure removes the download and its saved id so a retry downloads again.
                verifiedFile = false;
                if (downloadId > 0) downloads.remove(downloadId);
                downloadId = -1; prefs.edit().remove("id").apply();
                state("error", "Het installatiebestand is niet geldig. Probeer de download opnieuw.");
            }
        }, "PapiaGo-apk-verify").start();
    }

    synchronized void install() {
        // Requires the app in the foreground and a verified file still present on disk.
        if (!foreground || !verifiedFile || apkFile == null || !apkFile.isFile()) return;
        activity.runOnUiThread(() -> {
            try {
                // On Android 8 and later without install permission, the user is sent to this
                // package's unknown-sources screen and resume() picks up the result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                    waitingPermission = true;
                    state("install_permission", "Sta installeren vanuit PapiaGo toe in Android en keer daarna terug.");
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                    return;
                }
                waitingPermission = false;
                state("ready", "Bevestig de installatie in het Android-venster. Sluit dat venster? Tik dan opnieuw op Update installeren.");
                // The installer reads the APK through a content URI under the package name plus
                // ".updates", and the read-grant flag lets it open that URI.
                String authority = activity.getPackageName() + ".updates";
                Uri uri = Uri.parse("content://" + authority + "/apk");
                Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
            } catch (Exception error) {
                // The state stays ready so the user can tap install again.
                state("ready", "Android kon de installatie niet openen. Probeer opnieuw of download via de officiële website.");
            }
        });
    }

    synchronized void retry() {
        // With a newer release known, the download restarts and discards any saved id; otherwise a
        // check runs without the 60 second throttle.
        if (release != null && release.optInt("version_code") > CODE) download(true);
        else check(true);
    }

    /**
     * Checked in order: a pending permission request first, then an active download whose polling
     * restarts, and otherwise a throttled check unless the update is ready or verifying.
     */
    void resume() {
        foreground = true;
        if (waitingPermission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.getPackageManager().canRequestPackageInstalls()) install();
            else state("ready", "Installatietoestemming is nog nodig. Tik op Update installeren.");
        } else if ("downloading".equals(status)) {
            handler.removeCallbacks(poll); handler.post(poll);
        } else if (!"ready".equals(status) && !"verifying".equals(status)) check(false);
    }

    /**
     * Only polling stops; DownloadManager keeps downloading, and resume() reattaches the poll
     * loop.
     */
    void pause() { foreground = false; handler.removeCallbacks(poll); }
    /**
     * After close, publish stays silent and check, download and polling return early.
     */
    void close() { closed = true; handler.removeCallbacks(poll); }
}
