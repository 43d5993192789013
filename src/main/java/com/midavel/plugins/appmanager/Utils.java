package com.midavel.plugins.appmanager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Static helpers for icons, APK files behind URIs, and the folders that split archives are
 * extracted to.
 */
public final class Utils {
    private Utils() {
    }

    /** A BitmapDrawable gives its own bitmap; any other drawable is drawn at its intrinsic size. */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** The bitmap as PNG, in Base64 without line breaks. */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Reads the package name from the APK behind the URI. The package manager parses files only,
     * so the APK is copied to a temporary file in the cache dir, which is deleted afterwards.
     */
    public static String getPackageNameFromApkContentUri(Context context, Uri uri) throws IOException {
        File tempFile = File.createTempFile("package_", ".apk", context.getCacheDir());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Files.copy(in, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(tempFile.getAbsolutePath(), 0);
            if (info == null) {
                throw new IOException("Unable to read the package name from APK: " + uri);
            }
            return info.packageName;
        } finally {
            tempFile.delete();
        }
    }

    /** Deletes the file or folder at a file URI, with everything inside it. */
    public static void deleteRecursiveFromUri(Uri uri) {
        deleteRecursive(new File(uri.getPath()));
    }

    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
