// Stand-in for the installer library's install session, which the registries here do not serve.
package ru.solrudev.ackpine.session;

import android.content.Context;
import android.content.pm.PackageInstaller;

/**
 * An install session. Besides the status receiver, the platform's session callback ends it, and
 * the user's abort is a cancel.
 */
public class ProgressSession extends Session {

    public ProgressSession(Context context) {
        super(context);
    }

    /** Ends this session when the platform reports its session finished. */
    public void watch(PackageInstaller installer, int platformSessionId) {
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override
            public void onCreated(int sessionId) {
            }

            @Override
            public void onBadgingChanged(int sessionId) {
            }

            @Override
            public void onActiveChanged(int sessionId, boolean active) {
            }

            @Override
            public void onProgressChanged(int sessionId, float progress) {
            }

            @Override
            public void onFinished(int sessionId, boolean success) {
                if (sessionId != platformSessionId) {
                    return;
                }
                installer.unregisterSessionCallback(this);
                if (success) {
                    succeed();
                } else {
                    fail(new Failure("Failed", "Session " + sessionId + " failed"));
                }
            }
        }, mainHandler);
    }

    @Override
    protected void onAborted() {
        cancel();
    }
}
