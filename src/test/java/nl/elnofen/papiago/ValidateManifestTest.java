/*
 * Checks UpdateController.validateManifest on a base manifest and on copies with one field
 * changed, each of which must throw IOException. manifest also gives AppCase its releases, with
 * version 2.0.5, minimum code 20 and a 12,000,000-byte size.
 */
package nl.elnofen.papiago;

import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValidateManifestTest {
    static JSONObject manifest(int code) throws Exception {
        return new JSONObject().put("version", "2.0.5").put("version_code", code).put("minimum_version_code", 20)
            .put("sha256", "ab".repeat(32)).put("size", 12_000_000L)
            .put("url", "https://updates.example/PapiaGo-2.0.5.apk").put("notes", "Nieuw");
    }

    @Test
    public void acceptsGoodManifests() throws Exception {
        UpdateController.validateManifest(manifest(25));
        UpdateController.validateManifest(manifest(UpdateController.CODE));
        // An explicit port 443 must be accepted like the same URL without a port.
        UpdateController.validateManifest(manifest(25).put("url", "https://updates.example:443/PapiaGo-2.0.5.apk"));
    }

    @Test
    public void refusesBadManifests() throws Exception {
        // Refused: version_code 23; a minimum of 0 or 26, above version_code 25; version "2.0";
        // uppercase or 62-character hashes; sizes 999 and 52,428,801; http; another host; port
        // 8443; a query; and another file name.
        Object[][] bad = {
            {"version_code", 23}, {"minimum_version_code", 0}, {"minimum_version_code", 26},
            {"version", "2.0"}, {"sha256", "AB".repeat(32)}, {"sha256", "ab".repeat(31)},
            {"size", 999L}, {"size", 52_428_801L},
            {"url", "http://updates.example/PapiaGo-2.0.5.apk"}, {"url", "https://other.example/PapiaGo-2.0.5.apk"},
            {"url", "https://updates.example:8443/PapiaGo-2.0.5.apk"}, {"url", "https://updates.example/PapiaGo-2.0.5.apk?x=1"},
            {"url", "https://updates.example/app.apk"},
        };
        for (Object[] change : bad) {
            try {
                // Each change starts from a fresh manifest(25), where put replaces the one key, so
                // only that field differs. The base manifest passes acceptsGoodManifests, so an
                // IOException here is blamed on the change.
                UpdateController.validateManifest(manifest(25).put((String) change[0], change[1]));
                fail("accepted " + change[0] + "=" + change[1]);
            } catch (java.io.IOException expected) { }
        }
    }
}
