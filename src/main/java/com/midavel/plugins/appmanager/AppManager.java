/*
 * Reads app data from the Android package manager and from files the user picks, for a Capacitor
 * plugin. getInstalledApps builds one JSON row per installed package on a thread pool.
 * getAppMetadataFromUri parses a picked APK, or an XAPK/APKS archive unpacked by
 * extractSplitsFromUri, and returns its icon, label, versions, signer hash, file hash and
 * permissions. copyToTempFile, getNameFromUri, getFileSizeByURI and the SHA-256 helpers turn
 * content or file URIs into names, sizes, digests and cache copies. backupAppFile and
 * includeObbFiles copy streams into app or OBB storage, with isInsideDirectory keeping each target
 * inside its folder.
 */
package com.midavel.plugins.appmanager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no mutable state beyond the two references given at construction, so each public method is
 * an independent operation on the URIs or packages it is passed.
 */
public class AppManager {
    private static final String TAG = "Log.AppManager";
    /**
     * Used for the content resolver, cache and external files directories, and the package manager
     * in every method except getInstalledApps.
     */
    private final Context context;
    /**
     * Used only by getInstalledApps, which takes its package manager from the activity rather than
     * from the context.
     */
    private final Activity activity;
    public AppManager(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }




    /**
     * Builds one JSON row per installed package, with label, package code, versions, install
     * times, paths, SDK levels, installer, size and, for non-system apps, a PNG data-URI icon.
     * Rows are built on a pool sized to the processor count, so their order in the result follows
     * completion order, not the order getInstalledPackages returned.
     */
    public JSONArray getInstalledApps() {
        final String logTag = TAG + ".getInstalledApps";
        Log.d(logTag, "Fetching installed apps...");

        long startTime = System.currentTimeMillis();
        JSONArray applicationsJsonArray = new JSONArray();
        PackageManager packageManager = activity.getPackageManager();

        // Flag 0 requests no extra package detail; everything read below comes from the base
        // PackageInfo and its ApplicationInfo.
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        Log.d(logTag, "Total packages found: " + packages.size());

        // Thread-safe list to temporarily hold the JSON objects from concurrent threads
        final List<JSONObject> tempAppList = Collections.synchronizedList(new ArrayList<>());

        // Use a fixed thread pool for efficient parallel processing
        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        for (PackageInfo packageInfo : packages) {
            // Each task writes only its own JSONObject and then appends it to the synchronized
            // list, so tasks share no other mutable state.
            executor.submit(() -> {
                try {
                    ApplicationInfo appInfo = packageInfo.applicationInfo;
                    JSONObject appRow = new JSONObject();

                    String appTitle = packageManager.getApplicationLabel(appInfo).toString();
                    appRow.put("appTitle", appTitle);
                    appRow.put("appCode", packageInfo.packageName);

                    // Basic Info
                    appRow.put("versionName", packageInfo.versionName);
                    // getLongVersionCode exists only from API 28 (P); on older releases the int
                    // versionCode field is widened to long, so the key always holds a long.
                    long versionCode = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                            ? packageInfo.getLongVersionCode()
                            : packageInfo.versionCode;
                    appRow.put("versionCode", versionCode);

                    appRow.put("firstInstallTime", packageInfo.firstInstallTime);
                    appRow.put("lastUpdateTime", packageInfo.lastUpdateTime);

                    // State and Paths
                    appRow.put("isEnabled", appInfo.enabled);
                    appRow.put("dataDir", appInfo.dataDir);
                    appRow.put("sourceDir", appInfo.sourceDir);

                    // SDK Versions
                    appRow.put("targetSdkVersion", appInfo.targetSdkVersion);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        appRow.put("minSdkVersion", appInfo.minSdkVersion);
                    }

                    // Installer Source
                    String installerPackageName = packageManager.getInstallerPackageName(packageInfo.packageName);
                    // A null installer, as for preinstalled or sideloaded packages, is stored as
                    // the literal "unknown" so the key is always present.
                    appRow.put("installer", installerPackageName != null ? installerPackageName : "unknown");

                    // Type and Files
                    boolean isSystem = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                    appRow.put("isSystemApp", isSystem);
                    File apkFile = new File(appInfo.sourceDir);
                    // File.length returns 0 when the file cannot be read, so an unreadable
                    // sourceDir yields an apkSize of 0 rather than an error.
                    appRow.put("apkSize", apkFile.length());

                    // Icon Extraction
                    if (!isSystem) {
                        // Icons are converted only for non-system apps; system rows carry no
                        // "icon" key at all, which a consumer must treat as optional.
                        Drawable iconDrawable = packageManager.getApplicationIcon(appInfo);
                        Bitmap iconBitmap = Utils.drawableToBitmap(iconDrawable);
                        String base64Icon = Utils.bitmapToBase64(iconBitmap);
                        appRow.put("icon", "data:image/png;base64," + base64Icon);
                    }

                    tempAppList.add(appRow);
                } catch (Exception e) {
                    // Any failure for one package drops only that row; the other tasks keep
                    // running and the method still returns the rows that succeeded.
                    Log.e(logTag, "Error processing package: " + packageInfo.packageName, e);
                }
            });
        }

        // shutdown stops new submissions but lets queued tasks finish; awaitTermination then
        // blocks up to 30 seconds, and on timeout or interrupt the method proceeds with whatever
        // rows exist.
        executor.shutdown();
        try {
            executor.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(logTag, "Executor was interrupted", e);
        }

        // Workers that outlast the wait may still add rows, so the copy holds the list's lock.
        synchronized (tempAppList) {
            // The copy preserves the list's current order; no sorting is done here.
            for (JSONObject appRow : tempAppList) {
                applicationsJsonArray.put(appRow);
            }
        }

        long endTime = System.currentTimeMillis();
        long duration = endTime - startTime;
        Log.d(logTag, "Finished fetching apps. Total apps: " + applicationsJsonArray.length() + ". Took " + duration + " ms.");

        return applicationsJsonArray;
    }

    /**
     * Copies each given OBB URI into Android/obb/<packageName> on external storage under its
     * display name, overwriting an existing file of the same name. A null or empty list returns at
     * once, before any directory is created.
     */
    public void includeObbFiles(String packageName, List<Uri> obbUris) throws Exception {
        String logTag = TAG + ".includeObbFiles";
        Log.d(logTag, "Including provided OBB files for package: " + packageName);
        if (obbUris == null || obbUris.isEmpty()) {
            Log.d(logTag, "No OBB URIs provided.");
            return;
        }
        // Both the package folder and each file are checked against their parent with
        // isInsideDirectory, so a packageName or display name containing separators or ".." that
        // escapes the OBB root is refused.
        File obbRoot = new File(Environment.getExternalStorageDirectory(), "Android/obb");
        File obbDir = new File(obbRoot, packageName);
        // An invalid package name aborts the whole call with IOException, while an invalid file
        // name below only skips that one file.
        if (!isInsideDirectory(obbRoot, obbDir)) {
            throw new IOException("Invalid package name for OBB directory: " + packageName);
        }
        if (!obbDir.exists()) {
            // No directory if they didn't pick any OBBs.
            if (!obbDir.mkdirs()) {
                throw new IOException("Failed to create OBB directory: " + obbDir.getAbsolutePath());
            }

        }
        for (Uri obbUri : obbUris) {
            // A URI whose name cannot be resolved is skipped and logged rather than aborting the
            // remaining copies.
            String obbFileName = getNameFromUri(obbUri);
            if (obbFileName == null) {
                Log.e(logTag, "No file name for OBB: " + obbUri);
                continue;
            }
            File targetFile = new File(obbDir, obbFileName);
            if (!isInsideDirectory(obbDir, targetFile)) {
                Log.e(logTag, "Invalid OBB file name: " + obbFileName + " from " + obbUri);
                continue;
            }
            // Copies in 8192-byte chunks; any failure opening or writing one OBB is logged and the
            // loop moves on, so the method can return normally with some files missing.
            try (InputStream in = context.getContentResolver().openInputStream(obbUri);
                 OutputStream out = new FileOutputStream(targetFile)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) > 0) {
                    out.write(buffer, 0, bytesRead);
                }
                Log.d(logTag, "Copied OBB: " + targetFile.getAbsolutePath());
            } catch (Exception e) {
                Log.e(logTag, "Failed to copy OBB: " + obbUri, e);
            }
        }
    }

    /**
     * Extracts split APKs and OBB files from a ZIP archive (.xapk or .apks) identified by a SAF URI.
     * The extracted files are exposed as URIs through FileProvider.
     *
     * @param archiveUri URI of the ZIP archive (XAPK/APKS).
     * @return Map containing keys:
     *         <ul>
     *           <li>"baseApk": Uri of the base APK (or null if no APK was found)</li>
     *           <li>"splitApks": List<Uri> of the remaining extracted .apk files</li>
     *           <li>"obb": List<Uri> of extracted .obb files</li>
     *           <li>"extractedDir": Uri pointing to the extraction directory</li>
     *         </ul>
     * @throws IOException on any I/O error
     */
    public Map<String, Object> extractSplitsFromUri(Uri archiveUri) throws IOException {
        String logTag = TAG + ".extractSplitsFromUri";
        Log.d(logTag, "Received archive URI: " + archiveUri);

        // The result keys are filled only after the whole archive has been walked, so an exception
        // midway leaves no partial map for the caller.
        Map<String, Object> result = new HashMap<>();
        List<Uri> splitApkUris = new ArrayList<>();
        List<Uri> obbUris = new ArrayList<>();

        // Create a unique temp folder under cache
        File extractedDir = new File(context.getCacheDir(), "splits_extract_" + System.currentTimeMillis());
        // mkdirs returns false if the folder already exists, so two calls in the same millisecond
        // make the second one throw here.
        if (!extractedDir.mkdirs()) {
            throw new IOException("Failed to create extraction directory: " + extractedDir.getAbsolutePath());
        }

        // Copy the ZIP from SAF into a temporary file
        File tempZip = new File(context.getCacheDir(), "temp_archive.zip");
        // ZipFile needs a real file for random access, so the SAF stream is first copied into a
        // fixed-name cache file that each call overwrites.
        try (InputStream in = context.getContentResolver().openInputStream(archiveUri);
             OutputStream out = new FileOutputStream(tempZip)) {

            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        }

        // Now use java.util.zip.ZipFile for random access & extraction
        try (ZipFile zipFile = new ZipFile(tempZip)) {
            // Entries are visited in the archive's own order, which decides which APK wins the
            // base-APK check below.
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            Uri baseApkUri = null;

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Matching uses the lower-cased name, so "Base.APK" counts as an APK, while the
                // file on disk keeps the entry's original spelling.
                String name = entry.getName().toLowerCase();

                if (name.endsWith(".apk") || name.endsWith(".obb")) {
                    // Only the last path component is kept, so every extracted file lands directly
                    // in extractedDir and any folder structure in the archive is dropped.
                    File extractedFile = new File(extractedDir, new File(entry.getName()).getName());
                    try (InputStream is = zipFile.getInputStream(entry);
                         OutputStream os = new FileOutputStream(extractedFile)) {
                        byte[] buffer = new byte[8192];
                        int r;
                        while ((r = is.read(buffer)) > 0) {
                            os.write(buffer, 0, r);
                        }
                    }

                    // The authority must match a FileProvider declared in the host app's manifest
                    // with a path covering the cache folder; otherwise getUriForFile throws and
                    // the extraction fails.
                    Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", extractedFile);

                    if (name.endsWith(".obb")) {
                        obbUris.add(uri);
                        Log.d(logTag, "Extracted OBB: " + name);
                    } else if (name.endsWith(".apk")) {
                        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(extractedFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                        // The first APK whose parsed manifest lists at least one activity becomes
                        // the base; a second such APK, or any APK that cannot be parsed, goes into
                        // the split list.
                        if (info != null && info.activities != null && info.activities.length > 0 && baseApkUri == null) {
                            Log.d(logTag, "Detected base APK: " + name);
                            baseApkUri = uri;
                        } else {
                            splitApkUris.add(uri);
                            Log.d(logTag, "Detected split APK: " + name);
                        }
                    }
                } else {
                    Log.d(logTag, "Skipping: " + name);
                }
            }

            // --- after extraction & classification ---
            if (baseApkUri == null && !splitApkUris.isEmpty()) {
                // If no APK declared activities, the first extracted APK in archive order is
                // promoted; for example entries [config.en.apk, x.apk] with no activities give
                // base config.en.apk and splits [x.apk].
                baseApkUri = splitApkUris.remove(0);
                Log.w(logTag, "Fallback: Using first APK as base: " + baseApkUri);
            }

            result.put("baseApk", baseApkUri);
            result.put("splitApks", splitApkUris);
            result.put("obb", obbUris);
            result.put("extractedDir", Uri.fromFile(extractedDir));

            Log.d(logTag, "Extraction complete.");
            Log.d(logTag, "  Base APK: " + baseApkUri);
            Log.d(logTag, "  Split APKs: " + splitApkUris.size());
            for (Uri uri : splitApkUris) Log.d(logTag, "    \u2192 " + uri.toString());
            Log.d(logTag, "  OBBs: " + obbUris.size());
            Log.d(logTag, "  Extracted dir: " + extractedDir.getAbsolutePath());
        }

        return result;
    }

    /**
     * Returns the byte size of a content or file URI, or throws when it stays unknown. Any
     * failure, including the inner "Unable to determine" one, is rethrown as a new Exception
     * carrying only the message.
     */
    public long getFileSizeByURI(Uri uri) throws Exception {
        try {
            long size;
            // For content URIs the provider's SIZE column is tried first; a null cursor, a missing
            // column or an empty cursor leaves the size at -1 for the stream fallback.
            if ("content".equals(uri.getScheme())) {
                ContentResolver contentResolver = context.getContentResolver();
                Cursor cursor = contentResolver.query(uri, null, null, null, null);
                if (cursor != null) {
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (sizeIndex != -1 && cursor.moveToFirst()) {
                        size = cursor.getLong(sizeIndex);
                    } else {
                        size = -1;
                    }
                    cursor.close();
                } else {
                    size = -1;
                }
                // available() only reports bytes readable without blocking, so this fallback can
                // differ from the true length on some providers; a null stream keeps -1 and leads
                // to the throw below.
                if (size == -1) {
                    InputStream is = contentResolver.openInputStream(uri);
                    if (is != null) {
                        size = is.available();
                        is.close();
                    }
                }
            } else if ("file".equals(uri.getScheme())) {
                File file = new File(uri.getPath());
                // A file URI that does not exist yields -1; any other scheme, such as http, also
                // yields -1 and ends in an exception.
                size = file.exists() ? file.length() : -1;
            } else {
                size = -1;
            }
            // Zero is accepted as a valid size; only the -1 markers are treated as failure.
            if (size < 0) {
                throw new Exception("Unable to determine file size.");
            }
            return size;
        } catch (Exception e) {
            throw new Exception("Error getting file size: " + e.getMessage());
        }
    }

    /**
     * Copies a picked file into the app's external files "backup" folder, adding a timestamp
     * before the extension. A null URI only logs and returns, whereas an unresolvable name throws
     * IllegalArgumentException.
     */
    public void backupAppFile(Uri fileUri) throws Exception {
        String logTag = TAG + ".backupAppFile";
        if (fileUri == null) {
            Log.e(logTag, "No file URI provided for backup.");
            return;
        }
        String originalName = getNameFromUri(fileUri);
        if (originalName == null) {
            throw new IllegalArgumentException("Unable to resolve file name from URI: " + fileUri);
        }
        // Splits at the last dot, so "game.v2.apk" becomes "game.v2" + "_" + stamp + ".apk",
        // "notes" gets no extension, and ".hidden" becomes "_" + stamp + ".hidden".
        int dotIndex = originalName.lastIndexOf('.');
        String namePart = dotIndex != -1 ? originalName.substring(0, dotIndex) : originalName;
        String extension = dotIndex != -1 ? originalName.substring(dotIndex) : "";

        // Locale.US keeps the digits ASCII regardless of device locale; second resolution means
        // two backups of the same name within one second share a target and the later overwrites
        // the earlier.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String backupFileName = namePart + "_" + timestamp + extension;

        File backupDir = new File(context.getExternalFilesDir(null), "backup");
        if (!backupDir.exists()) {
            if (!backupDir.mkdirs()) {
                throw new IOException("Failed to create backup directory: " + backupDir.getAbsolutePath());
            }
        }
        File backupFile = new File(backupDir, backupFileName);
        // A display name containing separators could point outside the backup folder, so such
        // names are refused before any file is opened.
        if (!isInsideDirectory(backupDir, backupFile)) {
            throw new IOException("Invalid backup file name: " + backupFileName);
        }

        Log.d(logTag, "Backing up file to: " + backupFile.getAbsolutePath());
        try (InputStream in = context.getContentResolver().openInputStream(fileUri);
             OutputStream out = new FileOutputStream(backupFile)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
            Log.d(logTag, "Backup completed: " + backupFile.getAbsolutePath());
        } catch (Exception e) {
            Log.e(logTag, "Failed to backup file: " + fileUri, e);
            // Unlike includeObbFiles, a copy failure is rethrown so the caller learns the backup
            // did not complete; a partly written file may remain.
            throw e;
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, so "/x/obb/../y" becomes
     * "/x/y" and fails the prefix check against "/x/obb".
     */
    private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
        // Appending the separator stops a sibling such as "/x/obb2" from matching "/x/obb", and
        // also makes a target equal to the base folder itself return false.
        String basePath = baseDir.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Returns the SHA-256 of the given bytes as 64 lower-case hex characters; used for signer
     * certificates in getAppMetadataFromUri.
     */
    public String hashBytes(byte[] data) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            // Formatting a Byte with %02x treats it as unsigned, so -1 prints as "ff" and every
            // byte gives exactly two characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Streams the URI through SHA-256 in 8192-byte chunks so large archives are never held in
     * memory, returning the same 64-character hex form as hashBytes.
     */
    public String computeSHA256FromUri(Uri uri) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        byte[] hash = digest.digest();
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Copies a URI's bytes into a new uniquely named "apk_*.apk" file in the cache folder and
     * returns it; the caller owns the file and must delete it, as getAppMetadataFromUri does in
     * its finally block.
     */
    public File copyToTempFile(Uri uri) throws IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        if (inputStream == null) {
            throw new FileNotFoundException("Cannot open input stream from URI: " + uri);
        }

        // If the temp file cannot be created, the opened input stream is not reached by the
        // finally below.
        File tempFile = File.createTempFile("apk_", ".apk", context.getCacheDir());

        try (OutputStream outputStream = new FileOutputStream(tempFile)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } finally {
            // Closing in finally releases the provider stream even when a write fails partway and
            // the IOException propagates.
            inputStream.close();
        }

        return tempFile;
    }

    /**
     * Resolves a display name for a URI, falling back to its last path segment when the provider
     * gives none or the scheme is not content.
     */
    public String getNameFromUri(Uri uri)  {
        String result = "";
        // Query failures are only logged, so a provider error still falls through to the
        // path-segment fallback instead of throwing.
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (idx != -1) {
                        result = cursor.getString(idx);
                    }
                }
            } catch (Exception e) {
                Log.e(AppManager.TAG, "Error getting display name from URI", e);
            }
        }

        // Uri.getLastPathSegment returns null for an empty path, which is why callers check this
        // method's result for null.
        return (result == null || result.isEmpty()) ? uri.getLastPathSegment() : result;
    }

    /**
     * Parses an APK or split archive into a JSObject of display metadata. When isSplitAPKs is
     * true, the base APK is parsed, but size, timestamp and file hash all describe the archive the
     * caller passed, not the extracted base. Every failure is rethrown wrapped with the prefix
     * "Error getting APK metadata: ", and the finally block removes the temp copy and the
     * extraction folder in both outcomes.
     */
    public JSObject getAppMetadataFromUri(Uri uri, boolean isSplitAPKs) throws Exception {
        String logTag = TAG + ".getAppMetadataFromUri";
        Log.d(logTag, "Received getAppMetadataFromUri request for URI: " + uri + " | isSplitAPKs: " + isSplitAPKs);

        // The temp copy and the extraction folder are deleted once the metadata is read.
        File tempApk = null;
        Uri extractedDir = null;
        try {
            Uri apkUri = uri;

            if (isSplitAPKs) {
                Log.d(logTag, "Treating URI as split APK archive...");
                Map<String, Object> extracted = extractSplitsFromUri(uri);
                // extractedDir is recorded before the base check so the finally block still cleans
                // up when the archive held no APK.
                extractedDir = (Uri) extracted.get("extractedDir");
                apkUri = (Uri) extracted.get("baseApk");
                if (apkUri == null) {
                    Log.e(logTag, "Base APK not found after extraction");
                    throw new Exception("Base APK not found.");
                }
            } else {
                Log.d(logTag, "Treating URI as standalone APK: " + uri);
            }

            Log.d(logTag, "Base APK URI to parse: " + apkUri);

            File apkFile;
            if ("file".equals(apkUri.getScheme())) {
                apkFile = new File(apkUri.getPath());
                Log.d(logTag, "Using direct file path: " + apkFile.getAbsolutePath());
            } else {
                Log.d(logTag, "Non-file URI detected, using SAF stream copy...");
                apkFile = copyToTempFile(apkUri);
                tempApk = apkFile;
                Log.d(logTag, "Copied to temp file: " + apkFile.getAbsolutePath());
            }

            PackageManager pm = context.getPackageManager();
            // GET_SIGNATURES is requested alongside GET_SIGNING_CERTIFICATES so the legacy
            // signatures array can serve as a fallback when signingInfo yields nothing.
            PackageInfo packageInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(),
                    PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);

            if (packageInfo == null || packageInfo.applicationInfo == null) {
                Log.e(logTag, "Failed to parse package info from APK");
                throw new Exception("Failed to parse APK.");
            }

            ApplicationInfo appInfo = packageInfo.applicationInfo;
            // Pointing both source paths at the file lets getApplicationIcon and
            // getApplicationLabel load resources from this uninstalled APK.
            appInfo.sourceDir = apkFile.getAbsolutePath();
            appInfo.publicSourceDir = apkFile.getAbsolutePath();

            Log.d(logTag, "Parsed package info: " + packageInfo.packageName);

            Log.d(logTag, "Extracting app icon...");
            Drawable iconDrawable = pm.getApplicationIcon(appInfo);
            Bitmap iconBitmap;

            // Bitmap icons are used at their own size, adaptive icons are composed at a fixed
            // 192x192, and any other drawable goes through Utils.drawableToBitmap.
            if (iconDrawable instanceof BitmapDrawable) {
                iconBitmap = ((BitmapDrawable) iconDrawable).getBitmap();
                Log.d(logTag, "Icon is BitmapDrawable");
            } else if (iconDrawable instanceof AdaptiveIconDrawable) {
                Log.d(logTag, "Icon is AdaptiveIconDrawable, drawing manually...");
                // Background is drawn before foreground so the foreground layer sits on top, with
                // both layers stretched to the whole canvas.
                iconBitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(iconBitmap);
                ((AdaptiveIconDrawable) iconDrawable).getBackground().setBounds(0, 0, 192, 192);
                ((AdaptiveIconDrawable) iconDrawable).getForeground().setBounds(0, 0, 192, 192);
                ((AdaptiveIconDrawable) iconDrawable).getBackground().draw(canvas);
                ((AdaptiveIconDrawable) iconDrawable).getForeground().draw(canvas);
            } else {
                Log.d(logTag, "Icon is " + iconDrawable.getClass().getName() + ", drawing at its own size...");
                iconBitmap = Utils.drawableToBitmap(iconDrawable);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            // NO_WRAP keeps the Base64 text on one line so it can be appended directly after the
            // data-URI prefix.
            String base64Icon = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
            Log.d(logTag, "App icon encoded to Base64");


            Log.d(logTag, "Getting file size...");
            // Uses the caller's URI, so for a split archive this is the archive's size.
            long fileSize = getFileSizeByURI(uri);
            Log.d(logTag, "File size: " + fileSize + " bytes");

            long fileCreationTime = -1;
            // File URIs report the file system creation time; content URIs fall back to
            // DocumentFile's last-modified time, and -1 remains when neither is available.
            if ("file".equals(uri.getScheme())) {
                BasicFileAttributes attrs = Files.readAttributes(new File(uri.getPath()).toPath(), BasicFileAttributes.class);
                fileCreationTime = attrs.creationTime().toMillis();
                Log.d(logTag, "File creation time from file path: " + fileCreationTime);
            } else {
                DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);
                if (documentFile != null && documentFile.lastModified() > 0) {
                    fileCreationTime = documentFile.lastModified();
                    Log.d(logTag, "File modified time from DocumentFile: " + fileCreationTime);
                } else {
                    Log.d(logTag, "Creation time unavailable for content URI.");
                }
            }

            String signatureHash = "";
            Log.d(logTag, "Computing signature hash...");
            // signingInfo exists only from API 28; when it has several signers the first current
            // signer is hashed, otherwise the first entry of the signing history.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageInfo.signingInfo != null) {
                if (packageInfo.signingInfo.hasMultipleSigners()) {
                    Signature[] sigs = packageInfo.signingInfo.getApkContentsSigners();
                    if (sigs.length > 0) {
                        signatureHash = this.hashBytes(sigs[0].toByteArray());
                        Log.d(logTag, "Signature hash extracted from signingInfo (multiple signers)");
                    }
                } else {
                    Signature[] sigs = packageInfo.signingInfo.getSigningCertificateHistory();
                    if (sigs.length > 0) {
                        signatureHash = this.hashBytes(sigs[0].toByteArray());
                        Log.d(logTag, "Signature hash extracted from signingInfo (single signer)");
                    }
                }
            }
            // The legacy array is consulted only when the branch above produced nothing, and
            // signatureHash stays the empty string if no signer data was parsed.
            if (signatureHash.isEmpty() && packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                signatureHash = this.hashBytes(packageInfo.signatures[0].toByteArray());
                Log.d(logTag, "Signature hash extracted from legacy signatures");
            }


            Log.d(logTag, "Computing file hash (SHA-256)...");
            // Hashes the caller's URI, so a split archive yields the archive's digest rather than
            // the base APK's.
            String fileHash = computeSHA256FromUri(uri);
            Log.d(logTag, "File hash: " + fileHash);


            Log.d(logTag, "Extracting permissions...");
            JSONArray permissions = new JSONArray();
            // requestedPermissions is null when the APK requests none, giving an empty array
            // rather than a missing key.
            if (packageInfo.requestedPermissions != null) {
                for (String perm : packageInfo.requestedPermissions) {
                    permissions.put(perm);
                }
            }
            Log.d(logTag, "Permissions extracted: " + permissions.length());


            JSObject appMeta = new JSObject();
            appMeta.put("icon", "data:image/png;base64," + base64Icon);
            appMeta.put("title", pm.getApplicationLabel(appInfo).toString());
            appMeta.put("packageName", packageInfo.packageName);
            appMeta.put("versionName", packageInfo.versionName);
            // Same version rule as getInstalledApps: the long code from P onward, otherwise the
            // int field.
            appMeta.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode);
            appMeta.put("targetSdkVersion", appInfo.targetSdkVersion);
            // As in getInstalledApps, the minSdkVersion field exists only from N.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                appMeta.put("minSdkVersion", appInfo.minSdkVersion);
            }
            appMeta.put("fileSize", fileSize);
            appMeta.put("fileCreationTime", fileCreationTime);
            appMeta.put("signatureHash", signatureHash);
            appMeta.put("fileHash", fileHash);
            appMeta.put("permissions", permissions);

            Log.d(logTag, "getAppMetadataFromUri completed successfully");
            return appMeta;

        } catch (Exception e) {
            Log.e(logTag, "Error extracting APK metadata", e);
            // The original exception is kept as the cause, and its message is also folded into the
            // new one for callers that read only the text.
            throw new Exception("Error getting APK metadata: " + e.getMessage(), e);
        } finally {
            if (tempApk != null) {
                tempApk.delete();
            }
            if (extractedDir != null) {
                // Removes the whole extraction folder with its APKs and OBBs, so the URIs from
                // extractSplitsFromUri are unusable after this method returns.
                Utils.deleteRecursiveFromUri(extractedDir);
            }
        }
    }
}
