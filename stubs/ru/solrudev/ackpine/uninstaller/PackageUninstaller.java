// Stand-in for the installer library's package uninstaller, which the registries here do not serve.
package ru.solrudev.ackpine.uninstaller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ru.solrudev.ackpine.session.Session;
import ru.solrudev.ackpine.uninstaller.parameters.UninstallParameters;

/** Uninstalls through android.content.pm.PackageInstaller.uninstall. */
public class PackageUninstaller {
    private final Context context;

    private PackageUninstaller(Context context) {
        this.context = context;
    }

    public static PackageUninstaller getInstance(Context context) {
        return new PackageUninstaller(context.getApplicationContext());
    }

    public Session createSession(UninstallParameters parameters) {
        Session session = new Session(context);
        // Handed to the platform from the main thread, as the installs are: under Robolectric, a
        // first uninstall from another thread sometimes missed the installer's shadow.
        new Handler(Looper.getMainLooper()).post(() -> context.getPackageManager().getPackageInstaller()
                .uninstall(parameters.packageName, session.statusReceiver()));
        return session;
    }
}
