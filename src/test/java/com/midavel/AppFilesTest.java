/*
 * Checks how the plugin reads an app file's metadata and how it picks a file. Each test starts a
 * fresh activity through WebSide and shares a resource as a content URI through the app's
 * FileProvider. It then calls the plugin and compares the reply with values worked out
 * independently from the same bytes in the cache dir. Picker tests catch the activity the plugin
 * starts for a result, then answer it through the activity's shadow, playing the document picker
 * and the user.
 */
package com.midavel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HexFormat;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Reading an APK's metadata, and picking an app file. */
@RunWith(RobolectricTestRunner.class)
public class AppFilesTest {

    @Test
    public void metadataOfASingleApk() throws Exception {
        WebSide web = WebSide.start();
        // The device draws this APK's icon as an inset drawable, neither bitmap nor adaptive.
        shadowOf(web.activity.getPackageManager()).setApplicationIcon("com.example.sample",
                new InsetDrawable(new ColorDrawable(Color.BLUE), 4));
        // shareFile leaves a copy named sample.apk in the cache dir, which assertSampleMetadata
        // reads back for the expected size and hashes.
        Uri uri = WebSide.shareFile("sample.apk");
        JSONObject reply = web.call("getAppMetadataFromUri", new JSONObject().put("uri", uri.toString()));
        assertSampleMetadata(WebSide.data(reply).getJSONObject("appMetadata"));
        // Reading metadata must leave no apk_ copy or splits_extract_ folder behind in the cache
        // dir.
        assertEquals(0, temporaryFiles().length);
    }

    @Test
    public void metadataOfASplitArchiveIsItsBaseApks() throws Exception {
        WebSide web = WebSide.start();
        Uri uri = WebSide.shareFile("sample.xapk");
        // With isSplitAPKs true the archive is read as a bundle of APKs, and the package name
        // reported is the one its base APK carries.
        JSONObject meta = WebSide.data(web.call("getAppMetadataFromUri",
                new JSONObject().put("uri", uri.toString()).put("isSplitAPKs", true))).getJSONObject("appMetadata");
        assertEquals("com.example.sample", meta.getString("packageName"));
        assertEquals(0, temporaryFiles().length);

        // An empty URI is rejected before the archive kind matters, so isSplitAPKs false changes
        // nothing here.
        JSONObject rejected = web.call("getAppMetadataFromUri", new JSONObject().put("uri", "").put("isSplitAPKs", false));
        assertEquals("URI is required.", rejected.getJSONObject("error").getString("message"));
    }

    @Test
    public void pickedApkComesBackWithItsMetadata() throws Exception {
        WebSide web = WebSide.start();
        // send returns at once, because pickAppFile only replies once the picker's result comes
        // back.
        String callbackId = web.send("pickAppFile", new JSONObject().put("types", new JSONArray().put("text/csv")));
        ShadowActivity.IntentForResult picker = awaitPicker(web);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The requested text/csv reaches the picker together with its alias
        // text/comma-separated-values, in that order.
        assertArrayEquals(new String[] {"text/csv", "text/comma-separated-values"},
                picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        Uri uri = WebSide.shareFile("sample.apk");
        // The picker answers as a document picker would, with the chosen content URI as the
        // result's data.
        shadowOf(web.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        JSONObject picked = WebSide.data(web.awaitReply(callbackId));
        assertEquals(uri.toString(), picked.getString("uri"));
        assertEquals("sample.apk", picked.getString("name"));
        assertEquals("apk", picked.getString("extension"));
        // A file ending in .apk is reported as a single APK, not a split archive.
        assertFalse(picked.getBoolean("isSplitAPKs"));
        assertSampleMetadata(picked.getJSONObject("metadata"));
    }

    @Test
    public void cancelledPickIsRejected() throws Exception {
        WebSide web = WebSide.start();
        String callbackId = web.send("pickAppFile", new JSONObject());
        ShadowActivity.IntentForResult picker = awaitPicker(web);
        // A cancelled result carries no data intent and turns into a rejection, not an empty
        // success.
        shadowOf(web.activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("No file selected", web.awaitReply(callbackId).getJSONObject("error").getString("message"));
    }

    /** The APK copies and extraction folders that reading metadata makes in the cache dir. */
    private static String[] temporaryFiles() {
        // Only names are listed, so an empty array means no leftovers of either kind.
        return RuntimeEnvironment.getApplication().getCacheDir().list(
                (dir, name) -> name.startsWith("apk_") || name.startsWith("splits_extract_"));
    }

    private static ShadowActivity.IntentForResult awaitPicker(WebSide web) throws Exception {
        // Returns null until the plugin has started an activity for a result, which await treats
        // as "keep idling".
        return WebSide.await("the file picker", () -> shadowOf(web.activity).getNextStartedActivityForResult());
    }

    private static void assertSampleMetadata(JSONObject meta) throws Exception {
        // This is the copy shareFile made, so the expected size and hashes come from the very
        // bytes the plugin was given.
        byte[] apk = Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getCacheDir(), "sample.apk").toPath());
        assertEquals("com.example.sample", meta.getString("packageName"));
        assertEquals("1.2.3", meta.getString("versionName"));
        assertEquals(7, meta.getLong("versionCode"));
        // Compared as an exact JSON string, so the order matters as well: CAMERA before INTERNET.
        assertEquals("[\"android.permission.CAMERA\",\"android.permission.INTERNET\"]", meta.getJSONArray("permissions").toString());
        assertEquals(apk.length, meta.getLong("fileSize"));
        assertEquals(sha256(apk), meta.getString("fileHash"));
        // The expected signature hash is the SHA-256 of the DER-encoded signing certificate, taken
        // straight from the signature block and not from the package manager.
        assertEquals(sha256(signingCertificate()), meta.getString("signatureHash"));
        assertTrue(meta.getString("icon").startsWith("data:image/png;base64,"));
    }

    /** The certificate in the APK's v1 signature block, read apart from the device's parser. */
    private static byte[] signingCertificate() throws Exception {
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sample.apk");
        try (ZipFile zip = new ZipFile(apk);
             InputStream block = zip.getInputStream(zip.getEntry("META-INF/TEST.RSA"))) {
            // For X.509, generateCertificates also accepts a PKCS#7 signature block like this .RSA
            // entry; its first certificate is taken as the signer.
            Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificates(block).iterator().next();
            return certificate.getEncoded();
        }
    }

    private static String sha256(byte[] data) throws Exception {
        // HexFormat.of() writes lowercase hex, so a SHA-256 hash is 64 lowercase characters, and
        // the reply's hashes must match that form.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
