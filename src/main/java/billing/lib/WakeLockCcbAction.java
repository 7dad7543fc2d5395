package billing.lib;

import mp.lib.model.Action;

/**
 * A CCB step that ActionRunner runs holding the wake lock.
 */
public final class WakeLockCcbAction extends WakeLockAction {
    public WakeLockCcbAction(Action action) {
        // This tag is written as TYPE and tells this wrapper apart from the DCB ones.
        super("wakelock_ccb", action);
    }
}
