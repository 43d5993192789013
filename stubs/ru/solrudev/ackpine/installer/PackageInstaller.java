// Stand-in for the installer library's package installer, which the registries here do not serve.
package ru.solrudev.ackpine.installer;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.InputStream;
import java.io.OutputStream;

import ru.solrudev.ackpine.installer.parameters.InstallParameters;
import ru.solrudev.ackpine.session.ProgressSession;
import ru.solrudev.ackpine.session.Session;

/** Installs through android.content.pm.PackageInstaller: one platform session per install. */
public class PackageInstaller {
    private final Context context;

    private PackageInstaller(Context context) {
        this.context = context;
    }

    public static PackageInstaller getInstance(Context context) {
        return new PackageInstaller(context.getApplicationContext());
    }

    /**
     * Creates the platform session, streams the base and split APKs into it and commits it. An
     * error on the way fails the session with that error's message.
     */
    public ProgressSession createSession(InstallParameters parameters) {
        ProgressSession session = new ProgressSession(context);
        android.content.pm.PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        android.content.pm.PackageInstaller.SessionParams params = new android.content.pm.PackageInstaller.SessionParams(
                android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(parameters.requireUserAction
                    ? android.content.pm.PackageInstaller.SessionParams.USER_ACTION_REQUIRED
                    : android.content.pm.PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && parameters.packageSource != null) {
            params.setPackageSource(parameters.packageSource.value);
        }
        // Unlike the library, whose createSession returns at once and writes the session in the
        // background, this stub creates, copies and commits the platform session on the calling
        // thread before returning, so slow APK streams block the caller.
        try {
            int sessionId = installer.createSession(params);
            session.watch(installer, sessionId);
            try (android.content.pm.PackageInstaller.Session platformSession = installer.openSession(sessionId)) {
                int index = 0;
                for (Uri apk : parameters.apks) {
                    try (InputStream in = context.getContentResolver().openInputStream(apk);
                         OutputStream out = platformSession.openWrite("apk_" + index++ + ".apk", 0, -1)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                        }
                        platformSession.fsync(out);
                    }
                }
                platformSession.commit(session.statusReceiver());
            }
        } catch (Exception e) {
            session.fail(new Session.Failure("Exceptional", e.toString()));
        }
        return session;
    }
}
