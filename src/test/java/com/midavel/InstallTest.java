/*
 * Checks installing and uninstalling as the device's package installer sees them. Calls go through
 * WebSide. The checks look at the reply, at the sessions the installer shadow recorded, at the
 * backup folder under the app's external files dir, and at where OBB data lands. Uninstall replies
 * arrive only after a status broadcast, so the tests find the status receiver the app handed to
 * the installer and fire it themselves with a chosen status.
 */
package com.midavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Environment;
import android.os.Process;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageInstaller;

/** Installing an APK or a split archive, and uninstalling, through the device's package installer. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    @Test
    public void installApkReadsThePackageAndBacksUpTheFile() throws Exception {
        WebSide web = WebSide.start();
        // The code is empty, so the appCode in the reply, com.example.sample, must have been read
        // from the APK itself.
        JSONObject result = WebSide.data(web.call("installApk", new JSONObject()
                .put("code", "").put("uri", WebSide.shareFile("sample.apk").toString()).put("backupAppFile", true)));
        assertTrue(result.toString(), result.getBoolean("isInstalled"));
        assertEquals("com.example.sample", result.getString("appCode"));
        // Exactly one installer session exists after one install.
        assertEquals(1, web.activity.getPackageManager().getPackageInstaller().getAllSessions().size());

        File[] backups = new File(web.activity.getExternalFilesDir(null), "backup").listFiles();
        assertEquals(1, backups.length);
        // The backup is named from the file's base name plus an eight-digit date and a six-digit
        // time, joined by underscores.
        assertTrue(backups[0].getName(), backups[0].getName().matches("sample_\\d{8}_\\d{6}\\.apk"));

        // Without the backupAppFile option the APK is installed and not backed up.
        JSONObject again = WebSide.data(web.call("installApk", new JSONObject()
                .put("uri", WebSide.shareFile("sample.apk").toString())));
        assertTrue(again.toString(), again.getBoolean("isInstalled"));
        // Still one file, so the second install added no backup.
        assertEquals(1, new File(web.activity.getExternalFilesDir(null), "backup").listFiles().length);
    }

    @Test
    public void installApkReportsAFailedSessionAndNeedsAUri() throws Exception {
        // Without all-files access no backup is made, even when asked for.
        RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), "com.midavel", AppOpsManager.MODE_IGNORED);
        WebSide web = WebSide.start();
        // A content URI from the same FileProvider, but for a file never copied into the cache
        // dir, so opening it fails.
        String missing = WebSide.shareFile("sample.apk").toString().replace("sample.apk", "missing.apk");
        JSONObject result = WebSide.data(web.call("installApk", new JSONObject()
                .put("code", "com.example.sample").put("uri", missing).put("backupAppFile", true)));
        // A failed install comes back as a successful reply with isInstalled false, not as a
        // rejection, and appCode echoes the code that was given.
        assertFalse(result.getBoolean("isInstalled"));
        assertEquals("com.example.sample", result.getString("appCode"));
        assertFalse(new File(web.activity.getExternalFilesDir(null), "backup").exists());

        JSONObject rejected = web.call("installApk", new JSONObject().put("backupAppFile", false));
        // A missing URI is rejected, with the reason prefixed by "Failed to install APK: ".
        assertEquals("Failed to install APK: APK URI is required.", rejected.getJSONObject("error").getString("message"));
    }

    @Test
    public void installSplitApksPlacesTheObbAndClearsTheExtraction() throws Exception {
        WebSide web = WebSide.start();
        JSONObject result = WebSide.data(web.call("installSplitAPKs", new JSONObject()
                .put("uri", WebSide.shareFile("sample.xapk").toString())));
        assertTrue(result.toString(), result.getBoolean("isInstalled"));
        assertEquals("com.example.sample", result.getString("appCode"));

        // The OBB follows the main.<version>.<package>.obb naming under Android/obb/<package>,
        // which here gives main.7.com.example.sample.obb.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.example.sample/main.7.com.example.sample.obb");
        assertEquals("obb data\n", new String(Files.readAllBytes(obb.toPath()), "UTF-8"));
        // The splits_extract_ folder the archive was unpacked into must be gone once the install
        // is done.
        String[] left = web.activity.getCacheDir().list((dir, name) -> name.startsWith("splits_extract_"));
        assertEquals(0, left.length);
    }

    @Test
    public void uninstallReportsSuccessAndTheUsersCancel() throws Exception {
        WebSide web = WebSide.start();
        JSONObject options = new JSONObject().put("appCode", "com.example.sample");

        // send does not wait, because the reply only comes after the status receiver is fired
        // below.
        String callbackId = web.send("uninstallApp", options);
        // With no previous receiver, the first one the installer recorded for the package counts.
        IntentSender first = answerUninstall(null, PackageInstaller.STATUS_SUCCESS);
        JSONObject done = WebSide.data(web.awaitReply(callbackId));
        assertTrue(done.getBoolean("isUninstalled"));
        assertFalse(done.getBoolean("isCancelled"));

        callbackId = web.send("uninstallApp", options);
        // Passing the first receiver makes the helper wait until the second request has registered
        // a new one, instead of firing the old receiver again.
        answerUninstall(first, PackageInstaller.STATUS_FAILURE_ABORTED);
        JSONObject cancelled = WebSide.data(web.awaitReply(callbackId));
        assertFalse(cancelled.getBoolean("isUninstalled"));
        // An aborted status reads as the user's cancel: isCancelled true and isUninstalled false,
        // still in a successful reply.
        assertTrue(cancelled.getBoolean("isCancelled"));

        JSONObject rejected = web.call("uninstallApp", new JSONObject().put("appCode", ""));
        // An empty appCode is rejected with this message, which ends with a period.
        assertEquals("App code is required.", rejected.getJSONObject("error").getString("message"));
    }

    private static ShadowPackageInstaller installer() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller());
    }

    /** The user and the system answer the uninstall that the app asked for after the previous one. */
    private static IntentSender answerUninstall(IntentSender previous, int status) throws Exception {
        IntentSender receiver = WebSide.await("an uninstall request", () -> {
            IntentSender last = installer().getLastUninstalledStatusReceiver("com.example.sample");
            // Compared by identity; returning null while the receiver is unchanged keeps await
            // idling the main looper.
            return last != previous ? last : null;
        });
        // Firing the app's own IntentSender with EXTRA_STATUS plays the system's answer; the
        // plugin handles it on a later idle, inside awaitReply.
        receiver.sendIntent(RuntimeEnvironment.getApplication(), 0,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
        // Returned so that the next call can tell a fresh receiver from this one.
        return receiver;
    }
}
