package billing.lib;

import mp.lib.model.Action;

/**
 * A DCB step that TriggerRunner runs holding the wake lock.
 */
public final class WakeLockDcbStep extends WakeLockAction {
    public WakeLockDcbStep(Action action) {
        // This tag is written as TYPE and tells this step wrapper apart from the action one.
        super("wakelock_dcb_step", action);
    }
}
