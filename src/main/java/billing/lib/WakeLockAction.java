/*
 * Passes name, params and execution on to one wrapped action but reports its own type tag, which
 * each subclass fixes. toBundle nests the wrapped action's Bundle under ACTION beside that tag.
 * Every member is final, so subclasses differ only in the tag.
 */
package billing.lib;

import android.os.Bundle;

import java.util.Map;

import mp.lib.model.Action;
import mp.lib.model.PaymentEventHandler;
import mp.lib.model.PaymentMessage;
import mp.lib.model.ServiceConfig;

/**
 * Wraps one action that the runners keep the CPU awake for while it runs; everything else is the
 * wrapped action's.
 */
abstract class WakeLockAction implements Action {
    private final String type;
    private final Action action;

    WakeLockAction(String type, Action action) {
        this.type = type;
        this.action = action;
    }

    @Override
    public final String getName() {
        return action.getName();
    }

    @Override
    public final String getType() {
        // This is the wrapper's own tag, while getName returns the wrapped action's name.
        return type;
    }

    @Override
    public final void addParam(ActionParam param) {
        action.addParam(param);
    }

    @Override
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(ActionFactory.KEY + "TYPE", type);
        bundle.putBundle(ActionFactory.KEY + "ACTION", action.toBundle());
        return bundle;
    }

    @Override
    public final void execute(ServiceConfig config, PaymentMessage message, Map extraParams,
                              PaymentEventHandler.HandlerCallback callback) throws FetchException {
        // No wake lock is taken here, and a FetchException from the wrapped action passes straight
        // to the caller.
        action.execute(config, message, extraParams, callback);
    }
}
