/*
 * Checks the update flow against the shared account service: its release call, the APK download,
 * the install prompt, the pending entries handled on resume, and the app's content provider for
 * downloads. Each test boots Host, keeps the "nexus_updates" preferences and the app's external
 * Downloads folder, and allows package installs. A test publishes a release through
 * Host.service.release, builds a Screen, and reads the preferences, the files and the started
 * activities. Host.service is created once and shared, so withdrawRelease resets the release after
 * every test.
 */
package ir.fendetra.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import app.dashboard.UpdateUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Host;

/** Update check, download and install prompt, pending updates on resume, and the file provider. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Plain text is enough: tests only compare these 17 bytes with what is downloaded and served.
     */
    private static final byte[] APK = "a release package".getBytes(StandardCharsets.UTF_8);
    private Application app;
    private SharedPreferences updates;
    private File downloads;

    @Before
    public void boot() throws Exception {
        Host.boot();
        app = RuntimeEnvironment.getApplication();
        updates = app.getSharedPreferences("nexus_updates", Context.MODE_PRIVATE);
        // The folder where the app stores update.apk and where the provider looks for files.
        downloads = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After
    public void withdrawRelease() {
        // An empty version makes the version call answer 404, so a later test sees no release
        // unless it publishes one itself.
        Host.service.release("", null);
    }

    private static Path releaseFile() throws IOException {
        Path apk = Files.createTempFile("release", ".apk");
        Files.write(apk, APK);
        return apk;
    }

    @Test
    public void newerVersionIsDownloadedRecordedAndOfferedThroughTheProvider() throws Exception {
        // 1.4.0 is above 1.3.13, which sameVersionDownloadsNothing treats as the installed
        // version.
        Host.service.release("1.4.0", releaseFile());
        Screen screen = new Screen();
        screen.until("the install prompt", () -> shadowOf(app).peekNextStartedActivity() != null, 10_000);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://ir.fendetra.mobile.updates/update.apk", install.getData().toString());
        // The read grant lets the installer open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("1.4.0", updates.getString("pending_version", ""));
        assertEquals("1.4.0", updates.getString("prompted_version", ""));
        assertEquals(new File(downloads, "update.apk").getAbsolutePath(), updates.getString("pending_apk", ""));
        // Reading through the resolver must return exactly the published bytes, which proves the
        // provider serves the downloaded file.
        try (InputStream served = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(APK, served.readAllBytes());
        }
    }

    @Test
    public void sameVersionDownloadsNothing() throws Exception {
        Host.service.release("1.3.13", releaseFile());
        Screen screen = new Screen();
        // 1.5 s of running gives the check time to act; the test then confirms that nothing was
        // stored, written or started.
        Host.run(screen.activity, 1500);
        assertFalse(updates.contains("pending_apk"));
        assertFalse(new File(downloads, "update.apk").exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void failedDownloadShowsTheRetryToast() throws Exception {
        // This path does not exist, so the download call answers 404 and the app must report the
        // failure.
        Host.service.release("1.4.0", Path.of("target/missing.apk"));
        Screen screen = new Screen();
        screen.until("the retry toast", () -> screen.view.toastWarn
                && screen.shows("\u062f\u0627\u0646\u0644\u0648\u062f \u062e\u0648\u062f\u06a9\u0627\u0631"), 10_000);
        assertFalse(updates.contains("pending_apk"));
    }

    @Test
    public void resumeDropsAPendingApkThatIsGoneOrNotNewer() throws Exception {
        // A check is recorded as just done, and the pending entry points at gone.apk, which is
        // never created; the Screen that follows must drop that entry.
        updates.edit().putLong("last_check", System.currentTimeMillis())
                .putString("pending_apk", new File(downloads, "gone.apk").getAbsolutePath())
                .putString("pending_version", "1.4.0").commit();
        new Screen();
        assertFalse(updates.contains("pending_apk"));

        File old = new File(downloads, "update.apk");
        Files.write(old.toPath(), APK);
        // This time the file exists, but version 1.3.13 is not newer, so both keys and the file
        // itself must be removed.
        updates.edit().putString("pending_apk", old.getAbsolutePath()).putString("pending_version", "1.3.13").commit();
        new Screen();
        assertFalse(updates.contains("pending_version"));
        assertFalse(old.exists());
    }

    @Test
    public void providerServesADownloadedApkReadOnlyByBareName() throws Exception {
        Files.write(new File(downloads, "update.apk").toPath(), APK);
        Files.write(new File(downloads, "notes.txt").toPath(), APK);
        // One file sits in the parent of Downloads, outside the folder the provider serves.
        Files.write(new File(downloads.getParentFile(), "outside.apk").toPath(), APK);
        ContentResolver resolver = app.getContentResolver();
        Uri apk = Uri.parse("content://ir.fendetra.mobile.updates/update.apk");
        try (Cursor row = resolver.query(apk, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("update.apk", row.getString(0));
            // One row: column 0 is the bare name and column 1 the size, 17 bytes here.
            assertEquals(APK.length, row.getLong(1));
        }
        assertEquals("application/vnd.android.package-archive", resolver.getType(apk));
        // Even when "rw" is asked for, the descriptor is read-only, so a write throws IOException.
        try (ParcelFileDescriptor file = resolver.openFileDescriptor(apk, "rw")) {
            FileOutputStream writer = new FileOutputStream(file.getFileDescriptor());
            assertThrows(IOException.class, () -> writer.write(1));
        }
        // A file that is not an APK, an encoded "../" that tries to leave the folder, and a name
        // with no file: each open throws FileNotFoundException and each query gives null.
        for (String refused : new String[] {"notes.txt", "..%2Foutside.apk", "missing.apk"}) {
            Uri uri = Uri.parse("content://ir.fendetra.mobile.updates/" + refused);
            assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "r"));
            assertNull(resolver.query(uri, null, null, null, null));
        }
    }

    @Test
    public void versionsCompareByDottedNumbers() {
        // Parts compare as numbers, so 10 beats 9 even though "1.10" sorts lower as text.
        assertTrue(UpdateUtils.compareVersions("1.10.0", "1.9.9") > 0);
        // A missing part counts as 0, so "1.3" equals "1.3.0".
        assertEquals(0, UpdateUtils.compareVersions("1.3", "1.3.0"));
        // The first part decides: 1 < 2, whatever follows.
        assertTrue(UpdateUtils.compareVersions("1.3.13", "2") < 0);
    }
}
