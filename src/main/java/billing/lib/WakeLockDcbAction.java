package billing.lib;

import mp.lib.model.Action;

/**
 * A DCB action that TriggerRunner runs holding the wake lock.
 */
public final class WakeLockDcbAction extends WakeLockAction {
    public WakeLockDcbAction(Action action) {
        // This tag is written as TYPE and tells this wrapper apart from the other two.
        super("wakelock_dcb", action);
    }
}
