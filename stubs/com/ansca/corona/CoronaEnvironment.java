// Stand-in for the Corona engine's CoronaEnvironment: only the members the plug-in calls, plus the
// setter a host uses to name its activity; not the real engine.
package com.ansca.corona;

import java.util.ArrayList;
import java.util.List;

public final class CoronaEnvironment {
    private static volatile CoronaActivity activity;
    private static final List<CoronaRuntimeListener> listeners = new ArrayList<CoronaRuntimeListener>();

    private CoronaEnvironment() {
    }

    public static CoronaActivity getCoronaActivity() {
        return activity;
    }

    /** Host side: the activity that getCoronaActivity returns. */
    public static void setCoronaActivity(CoronaActivity coronaActivity) {
        activity = coronaActivity;
    }

    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    static List<CoronaRuntimeListener> getRuntimeListeners() {
        synchronized (listeners) {
            return new ArrayList<CoronaRuntimeListener>(listeners);
        }
    }
}
