package billing.lib;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mp.lib.model.Action;
import mp.lib.model.PaymentEventHandler;
import mp.lib.model.PaymentMessage;
import mp.lib.model.ServiceConfig;

/**
 * A step that the person takes: the named dialog is shown with the params, and the nested actions
 * are what its buttons send. With panes it is a form (a PaneDialog) instead, whose input goes to
 * the runner as params.
 */
public final class ConfirmAction implements Action {
    private final String name;
    private final String dialog;
    /**
     * Held as a HashMap so toBundle can store it as Serializable. A param name given twice keeps
     * the later value.
     */
    private final HashMap<String, String> params = new HashMap<String, String>();
    private final List<Action> actions = new ArrayList<Action>();
    private PaneDialog form;

    public ConfirmAction(String name, String dialog) {
        this.name = name;
        this.dialog = dialog;
    }

    ConfirmAction(Context context, ServiceConfig config, Bundle bundle) {
        this(bundle.getString(ActionFactory.KEY + "NAME"), bundle.getString(ActionFactory.KEY + "DIALOG"));
        // PARAMS is always written by toBundle, so a Bundle from there always has it.
        params.putAll((HashMap<String, String>) bundle.getSerializable(ActionFactory.KEY + "PARAMS"));
        // Nested actions come back in their saved order; any that rebuild as null are dropped by
        // addAction.
        for (int i = 0; i < bundle.getInt(ActionFactory.KEY + "ACTION_COUNT"); i++) {
            addAction(ActionFactory.fromBundle(context, config, bundle.getBundle(ActionFactory.KEY + "ACTION_" + i)));
        }
        if (bundle.getBundle(ActionFactory.KEY + "FORM") != null) {
            form = new PaneDialog(bundle.getBundle(ActionFactory.KEY + "FORM"));
        }
    }

    /** The form shown instead of the card screens. */
    void setForm(PaneDialog form) {
        this.form = form;
    }

    /**
     * Null is ignored, so unknown nested types from create or fromBundle leave no gap.
     */
    public void addAction(Action action) {
        if (action != null) {
            actions.add(action);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getType() {
        return "confirm";
    }

    @Override
    public void addParam(ActionParam param) {
        params.put(param.getName(), param.getValue());
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(ActionFactory.KEY + "TYPE", "confirm");
        bundle.putString(ActionFactory.KEY + "NAME", name);
        bundle.putString(ActionFactory.KEY + "DIALOG", dialog);
        bundle.putSerializable(ActionFactory.KEY + "PARAMS", params);
        bundle.putInt(ActionFactory.KEY + "ACTION_COUNT", actions.size());
        for (int i = 0; i < actions.size(); i++) {
            bundle.putBundle(ActionFactory.KEY + "ACTION_" + i, actions.get(i).toBundle());
        }
        if (form != null) {
            // The form is saved as its arguments and rebuilt from them by PaneDialog(Bundle).
            bundle.putBundle(ActionFactory.KEY + "FORM", form.getArguments());
        }
        return bundle;
    }

    /** Hands the person the form, or else the card screens with the nested actions by name. */
    @Override
    public void execute(ServiceConfig config, PaymentMessage message, Map extraParams,
                        PaymentEventHandler.HandlerCallback callback) {
        // A form takes precedence; the dialog name, params and nested actions are then not used.
        BaseDialog builder = form;
        if (builder == null) {
            Map<String, Action> byName = new HashMap<String, Action>();
            for (Action action : actions) {
                // Nested actions are looked up by name; with duplicate names the last one wins.
                byName.put(action.getName(), action);
            }
            builder = new CcbDialogHandler(config, dialog, params, byName);
        }
        callback.onActionBuilder(builder);
    }
}
