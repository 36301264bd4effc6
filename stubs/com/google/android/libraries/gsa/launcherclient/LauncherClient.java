/*
 * Stand-in for the client of another app's feed overlay (the leftmost page), which is not
 * available here. It never reaches an overlay service: the connection (i) stays null, so the
 * launcher's calls are only logged. Members are the ones GoogleNowPage and HomeActivity use.
 */
package com.google.android.libraries.gsa.launcherclient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManager;

public class LauncherClient {
    private static final String TAG = "LauncherClient";

    /** Version of the overlay service's API; 0 while no service is bound. */
    public static int a = 0;

    public final Activity b;
    public final EventLog d = new EventLog();
    public final Disconnector f = new Disconnector();
    public final c g;
    public final BroadcastReceiver h = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reconnect();
        }
    };
    /** The overlay connection; null, as no overlay service is available. */
    public Overlay i;
    /** Activity state bits sent to the overlay. */
    public int j;
    /** Whether this client has been destroyed. */
    public boolean k;
    public WindowManager.LayoutParams n;
    public a o = new a();

    private final LauncherClientCallbacksAdapter mCallbacks;

    public LauncherClient(Activity activity, LauncherClientCallbacksAdapter callbacks) {
        b = activity;
        mCallbacks = callbacks;
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        activity.registerReceiver(h, filter);
        g = c.get();
        g.c = this;
        reconnect();
    }

    /** Tries to bind the overlay service; there is none, so the callbacks hear it is detached. */
    public final void reconnect() {
        if (!k) {
            mCallbacks.onServiceStateChanged(false, false);
        }
    }

    public final void onAttachedToWindow() {
        if (!k) {
            a(b.getWindow().getAttributes());
        }
    }

    /** Sets the window attributes the overlay follows; null detaches from the window. */
    public final void a(WindowManager.LayoutParams params) {
        n = params;
        d.a("setWindowAttributes", n != null);
    }

    /** Whether the overlay is connected. */
    public final boolean b() {
        return i != null;
    }

    public final void endMove() {
        d.a(0, "endMove", 0f);
    }

    /** Callbacks that the overlay holds on to; cleared when the client is destroyed. */
    public static final class a {
        public Object b;
        public Object c;
        public Object e;
    }

    /** The overlay service's remote calls. */
    public interface Overlay {
        void a_() throws RemoteException;

        void a(float progress) throws RemoteException;

        void a(int options) throws RemoteException;

        void b(boolean enable) throws RemoteException;

        void b(int state) throws RemoteException;

        void c() throws RemoteException;

        void d() throws RemoteException;
    }

    /** Debug log of the client's events. */
    public static final class EventLog {
        public final void a(String event, boolean value) {
            Log.d(TAG, event + " " + value);
        }

        public final void a(String event, int value) {
            Log.d(TAG, event + " " + value);
        }

        public final void a(int type, String event, float value) {
            Log.v(TAG, event + " " + value);
        }
    }

    /** Unbinds the overlay connection. */
    public static final class Disconnector {
        public final void a() {
        }
    }
}
