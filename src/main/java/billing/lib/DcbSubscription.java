/*
 * Holds a carrier-billing trigger: an event type, a keyword and an ordered list of actions. The
 * trigger is built either directly with addAction or from a Bundle through ActionFactory. toBundle
 * writes the same keys that the Bundle constructor reads, with each action nested under its index,
 * so a trigger keeps its actions through a round trip.
 */
package billing.lib;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mp.lib.model.Action;
import mp.lib.model.PaymentEventHandler;
import mp.lib.model.PaymentMessage;
import mp.lib.model.ServiceConfig;

/**
 * A DCB trigger: its actions are queued once an incoming SMS of the given type ("mt") contains
 * the keyword. TriggerRunner parks it until then; running it does nothing by itself.
 */
public final class DcbSubscription implements Action {
    /**
     * getName and getType both return this value, so the trigger's name is its event type.
     */
    private final String type;
    private final String keyword;
    private final List<Action> actions = new ArrayList<Action>();

    public DcbSubscription(String type, String keyword) {
        this.type = type;
        this.keyword = keyword;
    }

    DcbSubscription(Context context, ServiceConfig config, Bundle bundle) {
        // A missing EVENT_TYPE or PATTERN key leaves that field null.
        this(bundle.getString(ActionFactory.KEY + "EVENT_TYPE"), bundle.getString(ActionFactory.KEY + "PATTERN"));
        // A missing ACTION_COUNT gives getInt's default of 0 and so no actions. Otherwise the
        // nested bundles are read in order as ACTION_0, ACTION_1 and so on.
        for (int i = 0; i < bundle.getInt(ActionFactory.KEY + "ACTION_COUNT"); i++) {
            addAction(ActionFactory.fromBundle(context, config, bundle.getBundle(ActionFactory.KEY + "ACTION_" + i)));
        }
    }

    public void addAction(Action action) {
        actions.add(action);
    }

    public int getActionCount() {
        return actions.size();
    }

    public Action getAction(int index) {
        return actions.get(index);
    }

    public String getKeyword() {
        return keyword;
    }

    @Override
    public String getName() {
        return type;
    }

    @Override
    public String getType() {
        return type;
    }

    /** A param given to the trigger goes to each of its actions. */
    @Override
    public void addParam(ActionParam param) {
        // Only actions already in the list get the param, so a param added before an addAction
        // call never reaches that later action.
        for (Action action : actions) {
            action.addParam(param);
        }
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(ActionFactory.KEY + "TYPE", "dcb_subscription");
        bundle.putString(ActionFactory.KEY + "EVENT_TYPE", type);
        bundle.putString(ActionFactory.KEY + "PATTERN", keyword);
        bundle.putInt(ActionFactory.KEY + "ACTION_COUNT", actions.size());
        for (int i = 0; i < actions.size(); i++) {
            bundle.putBundle(ActionFactory.KEY + "ACTION_" + i, actions.get(i).toBundle());
        }
        return bundle;
    }

    @Override
    public void execute(ServiceConfig config, PaymentMessage message, Map extraParams,
                        PaymentEventHandler.HandlerCallback callback) {
    }
}
