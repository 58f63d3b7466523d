// Stand-in for the Facebook SDK 3 Session. No one can sign in here: openActiveSession always fails.
// Test entry: Session.openForTest(permissions) opens the active session; Session.resetForTest() starts over.
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;

        /**
         * The activity is ignored here; the SDK starts its permission dialog from it.
         */
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = new ArrayList<String>(permissions);
        }
    }

    private static Session activeSession;
    // Callbacks registered on the active session (by UiLifecycleHelper); they follow it when it changes.
    private static final Set<StatusCallback> callbacks = new LinkedHashSet<StatusCallback>();

    private SessionState state = SessionState.CREATED;
    private final List<String> permissions = new ArrayList<String>();

    /** The active session; a new, not yet opened one if there is none. */
    public static Session getActiveSession() {
        // Unlike the SDK, whose getActiveSession gives null when no session is active, this one
        // creates and keeps a session.
        if (activeSession == null) {
            activeSession = new Session();
        }
        return activeSession;
    }

    /** Login cannot happen here: reports CLOSED_LOGIN_FAILED (later, on the main thread) and leaves the session closed. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = getActiveSession();
        session.report(SessionState.CLOSED_LOGIN_FAILED,
                new Exception("Facebook login is not available here"), callback, true);
        return session;
    }

    /** TEST ENTRY: makes a new OPENED active session with these permissions and reports OPENED to the callbacks now. */
    public static Session openForTest(List<String> permissions) {
        activeSession = new Session();
        activeSession.permissions.addAll(permissions);
        activeSession.report(SessionState.OPENED, null, null, false);
        return activeSession;
    }

    /** For tests: forgets the active session, its callbacks and the stored likes and shares. */
    public static void resetForTest() {
        activeSession = null;
        callbacks.clear();
        Request.resetGraph();
    }

    /**
     * Static and package-private here, unlike the SDK's public instance addCallback, so a callback
     * stays registered whichever session becomes active.
     */
    static void addCallback(StatusCallback callback) {
        callbacks.add(callback);
    }

    static void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    /** Grants the asked permissions as a user would and reports OPENED_TOKEN_UPDATED later, on the main thread. */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        for (String permission : request.permissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        report(SessionState.OPENED_TOKEN_UPDATED, null, null, true);
    }

    /** Tells the registered callbacks and, once, the given extra one (may be null) of the new state. */
    private void report(final SessionState newState, final Exception exception, final StatusCallback extra, boolean later) {
        state = newState;
        Runnable notify = new Runnable() {
            @Override
            public void run() {
                Set<StatusCallback> targets = new LinkedHashSet<StatusCallback>(callbacks);
                if (extra != null) {
                    targets.add(extra);
                }
                for (StatusCallback callback : targets) {
                    callback.call(Session.this, newState, exception);
                }
            }
        };
        if (later) {
            new Handler(Looper.getMainLooper()).post(notify);
        } else {
            notify.run();
        }
    }
}
