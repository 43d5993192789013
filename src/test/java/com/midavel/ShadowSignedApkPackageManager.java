package com.midavel;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The device's part, not the app's: Robolectric cannot collect an APK's signing certificates, so
 * an archive asked for with them is parsed without, and its signatures are the v1 signers that
 * the JDK's JarFile verifies.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSignedApkPackageManager extends ShadowApplicationPackageManager {
    private static final int SIGNING_FLAGS = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~SIGNING_FLAGS);
        if (info != null && (flags & SIGNING_FLAGS) != 0) {
            info.signatures = readV1Signers(archiveFilePath);
        }
        return info;
    }

    private static Signature[] readV1Signers(String path) {
        try (JarFile jar = new JarFile(path, true)) {
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                // A jar entry's certificates are known once it has been read to the end.
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                        // read through
                    }
                }
                Certificate[] certificates = entry.getCertificates();
                if (certificates != null && certificates.length > 0) {
                    return new Signature[] {new Signature(certificates[0].getEncoded())};
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the signers of " + path, e);
        }
    }
}
