package com.velnenor.home.model;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageInstaller.SessionCallback;
import android.content.pm.PackageInstaller.SessionInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.home.data.PromiseItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles the package install sessions reported by the {@link PackageInstaller}.
 */
public final class PackageInstallerHandler {

    /**
     * Keyed by session id. The wrapper makes single calls atomic, but iteration and check-then-put
     * must hold the map's own lock, as the methods below do.
     */
    @SuppressLint("UseSparseArrays")
    final Map<Integer, InstallSession> mPackageInstallerSessions =
        Collections.synchronizedMap(new HashMap<Integer, InstallSession>());

    final PackageInstaller mPackageInstaller;
    final SessionCallback mSessionCallback;
    final PackageHandler mPackageHandler;
    /**
     * This list is not synchronized. It is read from the session callbacks, which run on the main
     * looper.
     */
    final ArrayList<PackageInstallerListener> mPackageInstallerListeners = new ArrayList<>();

    // Sessions that finished without success, kept for one second so that a new session
    // for the same package can replace them.
    final HashMap<String, InstallSession> mPendingRemovals = new HashMap<>();

    /**
     * Registers for session callbacks, which are delivered on the main thread.
     */
    public PackageInstallerHandler(PackageInstaller packageInstaller, PackageHandler packageHandler) {
        mPackageInstaller = packageInstaller;
        mPackageHandler = packageHandler;
        mSessionCallback = new PackageInstallerCallback();
        mPackageInstaller.registerSessionCallback(mSessionCallback, new Handler(Looper.getMainLooper()));
    }

    /**
     * Add a package install listener.
     */
    public void addPackageInstallerListener(PackageInstallerListener listener) {
        mPackageInstallerListeners.add(listener);
    }

    /**
     * Get the install session with the id.
     */
    public InstallSession getInstallSession(int sessionId) {
        // Returns null once the session was removed, or if it never passed isValidSession.
        return mPackageInstallerSessions.get(sessionId);
    }

    /**
     * Get the install session for the package.
     */
    public InstallSession getInstallSession(String packageName) {
        // Iterating a synchronizedMap view requires holding the map's lock. Returns the first
        // session found for the package; the add paths keep at most one per package.
        synchronized(mPackageInstallerSessions) {
            for (InstallSession session : mPackageInstallerSessions.values()) {
                if (packageName.equals(session.mSessionInfo.getAppPackageName())) {
                    return session;
                }
            }
            return null;
        }
    }

    /**
     * Builds a snapshot under the lock, with one PromiseItem per tracked session at call time.
     */
    public List<PromiseItem> getPromiseItems() {
        ArrayList<PromiseItem> list = new ArrayList<>();
        synchronized(mPackageInstallerSessions) {
            for (InstallSession session : mPackageInstallerSessions.values()) {
                list.add(new PromiseItem(session));
            }

        }
        return list;
    }

    /**
     * Checks that the session has a package name and a label, and that the package isn't
     * installed. Sessions started by the user are valid too; the models place them apart.
     */
    final boolean isValidSession(SessionInfo sessionInfo) {
        // Sessions for packages that are already installed are rejected, so updates never get an
        // entry.
        return sessionInfo != null
            && sessionInfo.getAppPackageName() != null
            && !mPackageHandler.isPackageInstalled(sessionInfo.getAppPackageName())
            && sessionInfo.getAppLabel() != null;
    }

    /**
     * Get all valid sessions and store them.
     */
    public void loadSessions() {
        // Only the first valid session per package is kept. Later sessions for the same package
        // are skipped.
        List<SessionInfo> sessions = mPackageInstaller.getAllSessions();
        for (SessionInfo session : sessions) {
            if (isValidSession(session) && getInstallSession(session.getAppPackageName()) == null) {
                mPackageInstallerSessions.put(session.getSessionId(), new InstallSession(session));
            }
        }
    }

    /**
     * Remove the session, perform clean up, and inform listeners.
     */
    final void removeInstallSession(InstallSession session, boolean finished, boolean success) {
        if (finished) {
            // Make sure the progress bar is shown as finished when done.
            session.mProgress = 1;
        }
        // Listeners are told before the session leaves the map, so during onInstallFinished
        // getInstallSession can still find it.
        for (PackageInstallerListener listener : mPackageInstallerListeners) {
            listener.onInstallFinished(session, finished, success);
        }
        mPackageInstallerSessions.remove(session.mSessionInfo.getSessionId());
    }

    /**
     * Remove a package install listener.
     */
    public void removePackageInstallerListener(PackageInstallerListener listener) {
        mPackageInstallerListeners.remove(listener);
    }

    /**
     * Callback from PackageInstaller when a package install session has changed.
     */
    final class PackageInstallerCallback extends SessionCallback {

        @Override
        public void onCreated(int sessionId) {
            // getSessionInfo can return null for a session that is already gone. isValidSession
            // rejects null.
            SessionInfo sessionInfo = mPackageInstaller.getSessionInfo(sessionId);
            if (isValidSession(sessionInfo)) {
                boolean startSession = false;
                InstallSession addedSession = new InstallSession(sessionInfo);
                InstallSession replacedSession;
                synchronized(mPackageInstallerSessions) {
                    // A session for this package that failed within the last second is replaced
                    // instead of being reported as finished. The new session is put first, then
                    // the old id is removed.
                    replacedSession = mPendingRemovals.remove(sessionInfo.getAppPackageName());
                    if (replacedSession != null) {
                        startSession = true;
                        mPackageInstallerSessions.put(sessionId, addedSession);
                        // Remove old session.
                        mPackageInstallerSessions.remove(replacedSession.mSessionInfo.getSessionId());
                    } else {
                        // If another callback have added it already, just ignore this instance.
                        if (getInstallSession(addedSession.mSessionInfo.getAppPackageName()) == null) {
                            startSession = true;
                            mPackageInstallerSessions.put(sessionId, addedSession);
                        }
                    }
                }

                // Listeners run after the lock is released. A replacement is reported as
                // onInstallSessionReplaced, not onInstallStarted.
                if (startSession) {
                    if (replacedSession == null) {
                        for (PackageInstallerListener listener : mPackageInstallerListeners) {
                            listener.onInstallStarted(addedSession);
                        }
                    } else {
                        for (PackageInstallerListener listener : mPackageInstallerListeners) {
                            listener.onInstallSessionReplaced(replacedSession, addedSession);
                        }
                    }
                }
            }
        }

        @Override
        public void onFinished(final int sessionId, final boolean success) {
            InstallSession session;
            synchronized(mPackageInstallerSessions) {
                session = mPackageInstallerSessions.get(sessionId);
                if (session != null) {
                    // On failure the session stays in the map for 1000 ms. If onCreated for the
                    // same package arrives in that window, it takes the pending entry and the
                    // timeout finds nothing. Otherwise the session is removed with finished and
                    // success both false.
                    if (!success) {
                        // Keep the session for one second.
                        mPendingRemovals.put(session.mSessionInfo.getAppPackageName(), session);
                        // Start timeout to remove it.
                        final InstallSession finalSession = session;
                        mPackageHandler.mMainHandler.postDelayed(() -> {
                            // Will be null if a new session replaced it.
                            InstallSession removed = mPendingRemovals.remove(finalSession.mSessionInfo.getAppPackageName());
                            if (removed != null) {
                                removeInstallSession(removed, false, false);
                            }
                        }, 1000);
                    } else if (!mPackageHandler.isPackageInstalled(session.mSessionInfo.getAppPackageName())) {
                        removeInstallSession(session, true, true);
                    }
                }
            }
        }

        @Override
        public void onProgressChanged(int sessionId, float progress) {
            InstallSession session;
            synchronized(mPackageInstallerSessions) {
                session = mPackageInstallerSessions.get(sessionId);
                if (session != null) {
                    // Progress is written under the lock. Listeners are notified outside it, and
                    // only for sessions this handler tracks.
                    session.mProgress = progress;
                }
            }
            if (session != null) {
                for (PackageInstallerListener listener : mPackageInstallerListeners) {
                    listener.onProgressChanged(session);
                }

            }
        }

        /**
         * Active-state changes are not tracked.
         */
        @Override
        public void onActiveChanged(int sessionId, boolean active) {}

        @Override
        public void onBadgingChanged(int sessionId) {
            // The session's icon or label changed, refresh the session info.
            InstallSession session = null;
            boolean informClient = false;
            synchronized(mPackageInstallerSessions) {
                session = mPackageInstallerSessions.get(sessionId);
                if (session != null) {
                    // If the installer no longer knows the session, the stored info is kept and
                    // listeners are not told.
                    SessionInfo sessionInfo = mPackageInstaller.getSessionInfo(sessionId);
                    if (sessionInfo != null) {
                        session.mSessionInfo = sessionInfo;
                        // Copy the progress while we're in a synchronized block.
                        session.mProgress = sessionInfo.getProgress();
                        informClient = true;
                    }
                }
            }
            if (informClient) {
                for (PackageInstallerListener listener : mPackageInstallerListeners) {
                    listener.onResourcesChanged(session);
                }
            }
        }
    }

    /**
     * Callback interface to notify users about the package install status.
     */
    public interface PackageInstallerListener {

        /**
         * Notify the listener that the package is being installed.
         */
        void onInstallStarted(InstallSession session);

        /**
         * The session has been replaced by another one for the same package.
         */
        void onInstallSessionReplaced(InstallSession removedSession, InstallSession addedSession);

        /**
         * Notify the listener that the session has new resources, such as name or icon.
         */
        void onResourcesChanged(InstallSession session);

        /**
         * Notify the listener that the progress of the session has changed.
         */
        void onProgressChanged(InstallSession session);

        /**
         * Notify the listener that the session is done, either successful or not.
         * @param success True if it's a success, false if it was cancelled or failed.
         * @param finished True if it's finished, for success and failure, false if it was cancelled w/o success or failure.
         */
        void onInstallFinished(InstallSession session, boolean finished, boolean success);
    }

    /**
     * Wrapper class to keep additional information about the session.
     */
    public static final class InstallSession {

        public SessionInfo mSessionInfo;
        public float mProgress;

        public InstallSession(SessionInfo sessionInfo) {
            mSessionInfo = sessionInfo;
            mProgress = sessionInfo.getProgress();
        }

        /**
         * getInstallReason exists from API 26 (O). Earlier versions return -1, which
         * printSessionInfo shows as "not supported".
         */
        @TargetApi(Build.VERSION_CODES.O)
        private static int getInstallReason(
                PackageInstaller.SessionInfo sessionInfo) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? sessionInfo.getInstallReason() : -1;
        }

        /**
         * Returns true if the session was started by the user; always true before API 26.
         */
        public boolean isStartedByUser() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? getInstallReason(mSessionInfo)
                    == PackageManager.INSTALL_REASON_USER : true;
        }

        @Override
        public String toString() {
            return "InstallSession{"
                + "sessionInfo=" + printSessionInfo(mSessionInfo)
                + ", progress=" + mProgress + '}';
        }

        private static String printSessionInfo(SessionInfo sessionInfo) {
            Bitmap appIcon = sessionInfo.getAppIcon();
            String icon = appIcon != null ? appIcon.getWidth() + "x" + appIcon.getHeight() : "none";
            final String installReason;
            // Any value not listed prints as "incorrect".
            switch (getInstallReason(sessionInfo)) {
                case (0):
                    installReason = "unknown";
                    break;
                case (1):
                    installReason = "policy";
                    break;
                case (2):
                    installReason = "device restore";
                    break;
                case (3):
                    installReason = "device setup";
                    break;
                case (4):
                    installReason = "user";
                    break;
                case (-1):
                    installReason = "not supported";
                    break;
                default:
                    installReason = "incorrect";
            }
            return "SessionInfo{"
                + " id=" + sessionInfo.getSessionId()
                + ", package=" + sessionInfo.getAppPackageName()
                + ", label=" + sessionInfo.getAppLabel()
                + ", icon=" + icon
                + ", active=" + sessionInfo.isActive()
                + ", reason=" + installReason
                + ", installer=" + sessionInfo.getInstallerPackageName()
                + '}';
        }
    }
}
