// Stand-in for the installer library's session, which the registries here do not serve.
package ru.solrudev.ackpine.session;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.solrudev.ackpine.DisposableSubscriptionContainer;

/**
 * One request to the platform's package installer. What the platform reports to the status
 * receiver ends it: success, or a failure with the platform's message. The user's abort ends an
 * uninstall as the failure "Aborted(message=Session was cancelled)"; ProgressSession makes it a
 * cancel. Listeners are kept and called on the main thread, where the session ends, so one that is
 * added after the end still hears of it.
 */
public class Session {
    private enum State { SUCCEEDED, CANCELLED, FAILED }

    private final UUID id = UUID.randomUUID();
    protected final Context context;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<TerminalStateListener> listeners = new CopyOnWriteArrayList<>();
    private BroadcastReceiver receiver;
    private boolean finished;
    // Set on the main thread once the session has ended.
    private State state;
    private Failure failure;

    public Session(Context context) {
        this.context = context;
    }

    /** Registers this session's receiver and gives the IntentSender that the platform reports to. */
    public IntentSender statusReceiver() {
        String action = context.getPackageName() + ".SESSION_STATUS." + id;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onStatus(intent);
            }
        };
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED);
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender();
    }

    private void onStatus(Intent intent) {
        if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) {
            return;
        }
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Confirmation.IMMEDIATE: the platform's own confirmation screen is shown at once.
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            context.startActivity(confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            succeed();
        } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            onAborted();
        } else {
            fail(new Failure("Failed", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)));
        }
    }

    protected void onAborted() {
        fail(new Failure("Aborted", "Session was cancelled"));
    }

    protected void succeed() {
        finish(State.SUCCEEDED, null);
    }

    protected void cancel() {
        finish(State.CANCELLED, null);
    }

    public void fail(Failure failure) {
        finish(State.FAILED, failure);
    }

    /** The first terminal state wins; listeners hear of it on the main thread. */
    private void finish(State state, Failure failure) {
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
        }
        mainHandler.post(() -> {
            if (receiver != null) {
                context.unregisterReceiver(receiver);
            }
            this.state = state;
            this.failure = failure;
            for (TerminalStateListener listener : listeners) {
                listener.notify(state, failure);
            }
        });
    }

    /** Why a session failed; its text reads Kind(message=...). */
    public static class Failure {
        private final String kind;
        private final String message;

        public Failure(String kind, String message) {
            this.kind = kind;
            this.message = message;
        }

        @Override
        public String toString() {
            return kind + "(message=" + message + ")";
        }
    }

    public interface OnCancelListener {
        void onCancel(UUID sessionId);
    }

    public interface OnSuccessListener {
        void onSuccess(UUID sessionId);
    }

    public interface OnFailureListener {
        void onFailure(UUID sessionId, Failure failure);
    }

    /** Listens for the end of one session. */
    public static class TerminalStateListener {
        private final Session session;
        private final UUID sessionId;
        private final List<OnCancelListener> cancelListeners = new ArrayList<>();
        private final List<OnSuccessListener> successListeners = new ArrayList<>();
        private final List<OnFailureListener> failureListeners = new ArrayList<>();

        private TerminalStateListener(Session session) {
            this.session = session;
            this.sessionId = session.id;
        }

        public static TerminalStateListener bind(Session session, DisposableSubscriptionContainer container) {
            TerminalStateListener listener = new TerminalStateListener(session);
            session.listeners.add(listener);
            return listener;
        }

        public TerminalStateListener addOnCancelListener(OnCancelListener listener) {
            return add(State.CANCELLED, () -> cancelListeners.add(listener), () -> listener.onCancel(sessionId));
        }

        public TerminalStateListener addOnSuccessListener(OnSuccessListener listener) {
            return add(State.SUCCEEDED, () -> successListeners.add(listener), () -> listener.onSuccess(sessionId));
        }

        public TerminalStateListener addOnFailureListener(OnFailureListener listener) {
            return add(State.FAILED, () -> failureListeners.add(listener),
                    () -> listener.onFailure(sessionId, session.failure));
        }

        /** On the main thread: kept while the session runs, called at once if it already ended so. */
        private TerminalStateListener add(State heardOn, Runnable keep, Runnable call) {
            session.mainHandler.post(() -> {
                if (session.state == null) {
                    keep.run();
                } else if (session.state == heardOn) {
                    call.run();
                }
            });
            return this;
        }

        private void notify(State state, Failure failure) {
            switch (state) {
                case SUCCEEDED:
                    successListeners.forEach(listener -> listener.onSuccess(sessionId));
                    break;
                case CANCELLED:
                    cancelListeners.forEach(listener -> listener.onCancel(sessionId));
                    break;
                default:
                    failureListeners.forEach(listener -> listener.onFailure(sessionId, failure));
            }
        }
    }
}
