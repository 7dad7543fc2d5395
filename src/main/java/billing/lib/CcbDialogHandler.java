/*
 * Builds and drives a set of card-payment dialogs: a pay screen for a saved card or account setup,
 * a card entry form, a CVV prompt, login, password confirmation, password recovery, an options
 * list, account creation, a success screen and a web view for the footer HTML. The int state field
 * selects which view createDialog builds. Click handlers change state and send the dialog/action
 * message, and cancelling walks state back, so a later createDialog call builds the next step.
 * Submitting handlers validate the inputs, add them as parameters to a named Action from the
 * actions map and hand it to onAction, recording pendingEvent so that onShow or onResult can log
 * the outcome. getArguments and the Bundle constructor save and restore the whole handler, and
 * putParam updates the card form in place when a state code arrives.
 */
package billing.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braintreegateway.encryption.Braintree;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import mp.Statistics;
import mp.lib.model.Action;
import mp.lib.model.HttpAction;
import mp.lib.model.ServiceConfig;

public final class CcbDialogHandler extends BaseDialog {

    /**
     * Last step name that trackStep logged, so preparing the same view again logs nothing new; it
     * survives recreation through the DISPLAYED bundle key.
     */
    private String displayed = null;
    /**
     * Name of the view whose submission awaits an outcome; onShow and onResult map it to a success
     * or failure event and then clear it, so each submission is reported at most once.
     */
    private String pendingEvent = null;
    /**
     * Dialog most recently built by createDialog; the submit handlers read their input views
     * through it, so they do nothing while it is null.
     */
    private Dialog dialog = null;
    private String dialogName;
    /**
     * Maps action names such as confirm, confirm_cvv or login_account to Action objects; it stays
     * null when restored from a bundle with no actions, and then findAction returns null and every
     * submit click does nothing.
     */
    private Map actions;
    /**
     * Never null after either constructor; read for keys such as __success__, email, last4digits,
     * cardType, price_amount, price_currency and noRestart.
     */
    private HashMap params;

    /**
     * Drawable resource id for the pay screen image; the value -1 selects the cart drawable from
     * ResourceManager instead.
     */
    private int iconRes = -1;
    /**
     * Current step: 0 is the entry view chosen by dialogName, 1 login, 2 password confirmation, 3
     * password recovery, 4 options list, 5 password confirmation after choosing to change the
     * card, 6 account creation, 7 the footer HTML view; trackView also uses it as an index into
     * VIEW_NAMES.
     */
    private int state = 0;
    private String footerText = null;
    private String footerUrl = null;
    private String footerHtml = null;


    /**
     * Shared by the help button (id 11) and the terms button (id 1014) that addFooter places in
     * every hand-built layout, so both clicks work the same in every view.
     */
    private View.OnClickListener helpClickListener = new View.OnClickListener() {
        public final void onClick(View v) {
            switch (v.getId()) {
                case 11: // help
                    trackView("Help clicked", null);
                    onMessage("fortumo:dialog/help");
                    break;
                case 1014: // T&C
                    trackView("T&C clicked", null);
                    // With footer HTML the terms open inside the dialog as state 7; without it the
                    // footer URL itself is sent as the message.
                    if (footerHtml != null) {
                        state = 7;
                        onMessage("fortumo:dialog/action");
                    } else {
                        onMessage(footerUrl);
                    }
                    break;
            }
        }
    };

    /**
     * Serves the verify_cvv input dialog, whose input view has id 12; confirm (id 4) submits the
     * confirm_cvv action and cancel (id 5) cancels the dialog, which runs the cancel listener set
     * in createDialog.
     */
    private View.OnClickListener cvvClickListener = new View.OnClickListener() {
        public final void onClick(View v) {
            switch (v.getId()) {
                case 4: {
                    Action action = findAction("confirm_cvv");
                    if (action != null && dialog != null) {
                        Braintree braintree = delegate != null ? delegate.getBraintree() : null;
                        // card cvv
                        EditText cvvText = (EditText) dialog.findViewById(12);
                        String cvv = cvvText.getText().toString();
                        // A break inside these ifs leaves the switch, so a failed check stops the
                        // submission with the error shown on the field and focus moved to it.
                        if (TextUtils.isEmpty(cvv)) {
                            cvvText.setError(ResourceManager.getString(cvvText.getContext(), "cc_error_required"));
                            cvvText.requestFocus();
                            break;
                        } else if (cvv.length() != 3 && cvv.length() != 4) {
                            cvvText.setError(ResourceManager.getString(cvvText.getContext(), "cc_error_cvv_length"));
                            cvvText.requestFocus();
                            break;
                        }
                        // Without a Braintree object from the delegate the CVV is attached exactly
                        // as typed; with one, the result of its a method replaces the typed value.
                        if (braintree != null) {
                            cvv = braintree.a(cvv);
                        }
                        action.addParam(new Action.ActionParam("card_cvv", cvv, true, null));
                        trackView("Confirm clicked", null);
                        // Set just before onAction so that whichever of onShow or onResult comes
                        // next reports a CVV success or failure.
                        pendingEvent = "Payment cvv displayed";
                        onAction(action);
                    }
                    break;
                }
                case 5: // cancel
                    if (dialog != null) {
                        dialog.cancel();        //cancel all
                    }
                    break;
            }
        }
    };
    /**
     * Serves the saved-card pay screen: confirm moves to password confirmation, or to account
     * creation for setup_account, and the card button (id 6) opens the options list in state 4.
     */
    private View.OnClickListener payClickListener = new View.OnClickListener() {
        public final void onClick(View v) {
            switch (v.getId()) {
                case 4: // confirm
                    trackView("Confirm clicked", null);
                    // Example: setup_account gives state 6, select_existing_card gives state 2;
                    // the state must change before the message so the rebuilt dialog shows the
                    // matching view.
                    state = dialogName.equals("setup_account") ? 6 : 2;
                    onMessage("fortumo:dialog/action");
                    break;
                case 5: // cancel
                    if (dialog != null) {
                        dialog.cancel();        //cancel all
                    }
                    break;
                case 6: // change
                    state = 4;
                    onMessage("fortumo:dialog/action");
                    break;
            }
        }
    };
    /**
     * Serves the account creation view (state 6): confirm checks email, password and repeat in
     * that order and stops at the first failure, and id 6 switches to the login view in state 1.
     */
    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        public final void onClick(View v) {
            switch (v.getId()) {
                case 4: // confirm
                    Action action = findAction("create_account");
                    if (action != null && dialog != null) {
                        // email
                        EditText emailText = (EditText) dialog.findViewById(1010);
                        // The email is checked only for being non-empty.
                        String email = emailText.getText().toString();
                        if (TextUtils.isEmpty(email)) {
                            emailText.setError(ResourceManager.getString(emailText.getContext(), "cc_error_required"));
                            emailText.requestFocus();
                            break;
                        }
                        // password
                        EditText passwordText = (EditText) dialog.findViewById(1011);
                        // The password is trimmed before the checks and before hashing, so "
                        // secret1 " is accepted and hashed as "secret1".
                        String password = passwordText.getText().toString().trim();
                        if (TextUtils.isEmpty(password)) {
                            passwordText.setError(ResourceManager.getString(passwordText.getContext(), "cc_error_required"));
                            passwordText.requestFocus();
                            break;
                        } else if (password.length() < 6) {
                            passwordText.setError(ResourceManager.getString(passwordText.getContext(), "cc_error_password_format"));
                            passwordText.requestFocus();
                            break;
                        }
                        // password repeat
                        EditText passwordrepeatText = (EditText) dialog.findViewById(1012);
                        String passwordrepeat = passwordrepeatText.getText().toString().trim();
                        if (TextUtils.isEmpty(passwordrepeat)) {
                            passwordrepeatText.setError(ResourceManager.getString(passwordrepeatText.getContext(), "cc_error_required"));
                            passwordrepeatText.requestFocus();
                            break;
                        } else if (!password.equals(passwordrepeat)) {
                            passwordrepeatText.setError(ResourceManager.getString(passwordrepeatText.getContext(), "cc_error_password_mismatch"));
                            passwordrepeatText.requestFocus();
                            break;
                        }
                        action.addParam(new Action.ActionParam("email", email, true, null));
                        // The password is attached as the uppercase SHA-1 hex string from sha1Hex
                        // rather than the typed text.
                        action.addParam(new Action.ActionParam("password", sha1Hex(password), true, null));
                        trackView("Confirm clicked", null);
                        pendingEvent = "Create new Account displayed";
                        onAction(action);
                    }
                    break;
                case 5: // cancel
                    if (dialog != null) {
                        dialog.cancel();        //cancel all
                    }
                    break;
                case 6: // login
                    trackView("Login clicked", null);
                    state = 1;
                    onMessage("fortumo:dialog/action");
                    break;
            }
        }
    };
    /**
     * Serves the add_credit_card form: confirm checks every field that the confirm action declares
     * and fills that action's parameters, and the state button (id 1005) sends the state message.
     */
    private View.OnClickListener cardClickListener = new View.OnClickListener() {
        public final void onClick(View v) {
            switch (v.getId()) {
                case 4: // confirm
                    Action action = findAction("confirm");
                    // The action must be an HttpAction because its declared parameters, read
                    // through getParam, decide which fields are read, which are required and which
                    // pattern applies.
                    if (action != null && dialog != null && action instanceof HttpAction) {
                        // paramNames, fieldIds and encryptFlags are parallel arrays of nine
                        // entries and must stay aligned; both zip parameters read view 1007.
                        // Example: index 6 is card_holder_zip_numeric, view 1007, not flagged.
                        String[] paramNames = { "card_holder_name", "card_number", "card_expiration_date", "card_cvv", "card_holder_state", "card_holder_zip", "card_holder_zip_numeric", "card_holder_city", "card_holder_address", };
                        int[] fieldIds = { 1001, 1002, 1003, 1004, 1005, 1007, 1007, 1006, 1008 };
                        boolean[] encryptFlags = { true, true, true, true, false, false, false, false, false };
                        Braintree braintree = delegate != null ? delegate.getBraintree() : null;
                        boolean error = false;
                        String errorFields = "";
                        for (int index = 0; index < paramNames.length; index++) {
                            Action.ActionParam param = ((HttpAction) action).getParam(paramNames[index]);
                            // A parameter the action does not declare is skipped entirely,
                            // matching createDialog, which hides the field in that case.
                            if (param == null) {
                                continue;
                            }
                            TextView textView = (TextView) dialog.findViewById(fieldIds[index]);
                            String value = "";

                            // The state comes from params through getParam, not from the button
                            // text, which may show N/A or a hint.
                            if (fieldIds[index] == 1005) { // state
                                value = getParam("__state__");
                                if (value != null && value.equals("")) {
                                    break;  // no state selected: the remaining fields are not checked
                                }
                            } else if (textView != null) {
                                value = textView.getText().toString();
                            }
                            // Card number, expiry and CVV bypass this generic empty check; their
                            // own validators below reject an empty value with a more specific
                            // message.
                            if (TextUtils.isEmpty(value) && fieldIds[index] != 1003 && fieldIds[index] != 1002 && fieldIds[index] != 1004) {
                                // An empty optional field is still sent, with a null value and its
                                // pattern, and skips the remaining checks.
                                if (!param.isRequired()) {
                                    action.addParam(new Action.ActionParam(paramNames[index], null, false, param.getPattern()));
                                    continue;
                                }
                                if (textView != null) {
                                    textView.setError(ResourceManager.getString(textView.getContext(), "cc_error_required"));
                                    // Only the first failing field takes focus; later failing
                                    // fields just show their error.
                                    if (!error) {
                                        textView.requestFocus();
                                    }
                                }
                                error = true;
                                // errorFields collects the failing names separated by spaces for
                                // the declined event, e.g. "card_number card_cvv ".
                                errorFields += paramNames[index] + " ";
                                continue;
                            }

                            boolean skip = false;
                            if (fieldIds[index] == 1003) {  // expiration date
                                // Passing !error lets the validator take focus only when no
                                // earlier field has failed.
                                if (!validateExpiry(textView, !error)) {
                                    skip = true;
                                    error = true;
                                    errorFields += paramNames[index] + " ";
                                }
                            } else if (fieldIds[index] == 1002) { // card number
                                if (!validateCardNumber(textView, !error)) {
                                    skip = true;
                                    error = true;
                                    errorFields += paramNames[index] + " ";
                                } else {
                                    // Spaces inserted while typing are stripped from the value
                                    // sent; validateCardNumber already ignores them.
                                    value = value.replace(" ", ""); // remove spaces
                                }
                            } else if (fieldIds[index] == 1004) { // cvv
                                if (!validateCvv(textView, !error)) {
                                    skip = true;
                                    error = true;
                                    errorFields += paramNames[index] + " ";
                                }
                            }
                            // When a specific validator has already failed, the pattern check is
                            // skipped so the field keeps the more specific message.
                            if (!skip) {
                                if (!validatePattern(textView, param.getPattern(), !error)) {
                                    error = true;
                                    errorFields += paramNames[index] + " ";
                                }
                            }
                            // Fields flagged in encryptFlags (the first four) are replaced by the
                            // result of braintree.a when a Braintree object is available.
                            if (encryptFlags[index] == true && braintree != null) {
                                value = braintree.a(value);
                            }
                            // The value is attached even after an error; the action is only
                            // submitted when error stayed false through the whole loop.
                            action.addParam(new Action.ActionParam(paramNames[index], value, param.isRequired(), param.getPattern()));
                        }
                        if (!error) {
                            trackView("Confirm clicked", null);
                            pendingEvent = "Add card displayed";
                            onAction(action);
                        } else {
                            trackView("Add card declined", errorFields);
                        }
                    }
                    break;
                case 5: // cancel
                    if (dialog != null) {
                        dialog.cancel();        //cancel all
                    }
                    break;
                // The chosen code is handled by putParam with the __state__ name, which updates
                // the state button and the dependent fields of this form.
                case 1005: // state
                    onMessage("fortumo:dialog/state");
                    break;
            }
        }
    };

    /**
     * Indexed by state in trackView; entry 0 is never read there because state 0 adds no view
     * mode.
     */
    private static final String VIEW_NAMES[] = { "main", "login", "password_confirm", "password_forgot", "options", "card_confirm", "create_account", "footer_view" };

    /**
     * Focus-loss check for a field backed by one of several action parameters; the pattern comes
     * from the first listed name that the action declares.
     */
    class PatternFocusListener implements View.OnFocusChangeListener {

        private Pattern pattern;

        public PatternFocusListener(Action action, String paramName) {
            this(action, new String[]{ paramName });
        }

        /**
         * A non-null action must be an HttpAction, which the add_credit_card branch ensures by
         * nulling any other type. With a null action, or no declared name, the pattern stays null
         * and the listener does nothing. Example: for the zip names, if only
         * card_holder_zip_numeric is declared, its pattern is used.
         */
        public PatternFocusListener(Action action, String[] paramNames) {
            pattern = null;
            if (action == null || paramNames.length <= 0) {
                return;
            }
            for (String paramName : paramNames) {
                Action.ActionParam param = ((HttpAction) action).getParam(paramName);
                if (param != null) {
                    pattern = param.getPattern();
                    break;
                }
            }
        }

        /**
         * Runs only when focus leaves the field and passes focus=false, so the check never pulls
         * focus back.
         */
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus == false && pattern != null) {
                validatePattern((EditText) view, pattern, false);
            }
        }
    }

    /**
     * Digests the UTF-8 bytes with SHA-1 and formats each of the 20 bytes as two uppercase hex
     * digits, giving 40 characters; a byte 0x0A becomes "0A". If SHA-1 or UTF-8 is unavailable it
     * prints the stack trace and returns null.
     */
    private static String sha1Hex(String password) {
        String sha1 = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] buffer = password.getBytes("UTF-8");

            StringBuilder hex = new StringBuilder();
            md.update(buffer, 0, buffer.length);
            for (byte digestByte : md.digest()) {
                hex.append(String.format("%02X", digestByte));
            }
            sha1 = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sha1;
    }

    /**
     * Builds a handler for dialogName from live objects. The footer link text, URL and legal HTML
     * come from the service config. The param entries are put one by one into a new HashMap, so
     * later puts to the caller's map do not reach this handler.
     */
    public CcbDialogHandler(ServiceConfig config, String dialogName, Map params, Map actions) {
        this.dialogName = dialogName;
        this.actions = actions;
        this.params = new HashMap();
        this.footerText = config.getFooterLinkText();
        this.footerUrl = config.getFooterLinkUrl();
        this.footerHtml = config.getLegalEnglish();
        if (params != null) {
            for (Map.Entry<String, String> paramEntry : ((Set<Map.Entry>) params.entrySet())) {
                this.params.put(paramEntry.getKey(), paramEntry.getValue());
            }
        }
    }

    /**
     * Restores a handler from a bundle in the layout that getArguments writes; the key names must
     * match that method. Missing params become an empty map, and actions are rebuilt from ACTION_0
     * to ACTION_COUNT-1 through ActionFactory and keyed by each action's name.
     */
    public CcbDialogHandler(Context context, ServiceConfig config, Bundle args) {
        this.dialogName = args.getString("com.fortumo.android.key.NAME");
        this.displayed = args.getString("com.fortumo.android.key.DISPLAYED");
        this.pendingEvent = args.getString("com.fortumo.android.key.PENDING");
        this.iconRes = args.getInt("com.fortumo.android.key.ICON", -1);
        this.state = args.getInt("com.fortumo.android.key.STATE", 0);
        this.actions = null;
        this.params = (HashMap) args.getSerializable("com.fortumo.android.key.PARAMS");
        this.footerText = args.getString("com.fortumo.android.key.FOOTER_TEXT");
        this.footerUrl = args.getString("com.fortumo.android.key.FOOTER_URL");
        this.footerHtml = args.getString("com.fortumo.android.key.FOOTER_HTML");
        // Keeps params non-null when the bundle carried none.
        if (this.params == null) {
            this.params = new HashMap();
        }
        int actionCount = args.getInt("com.fortumo.android.key.ACTION_COUNT", 0);
        for (int i = 0; i < actionCount; ++i) {
            Bundle actionArgs = args.getBundle("com.fortumo.android.key.ACTION_" + i);
            Action action = ActionFactory.fromBundle(context, config, actionArgs);

            // actions stays null when ACTION_COUNT is 0 or absent.
            if (this.actions == null) {
                this.actions = new HashMap();
            }
            this.actions.put(action.getName(), action);
        }
    }

    /**
     * Sets the resource used by the pay screen image the next time createDialog builds it; -1
     * restores the default cart drawable.
     */
    @Override
    public final void setIconId(int iconId) {
        this.iconRes = iconId;
    }

    /**
     * Returns null when no actions were loaded or none has the given name.
     */
    private Action findAction(String name) {
        if (this.actions != null) {
            return (Action) this.actions.get(name);
        }
        return null;
    }

    /**
     * Builds the dialog for the current state and dialogName and stores it in the dialog field. A
     * __success__ text in params takes precedence over any state. If no branch builds anything, an
     * error OK dialog takes its place, and a non-null result gets one shared cancel listener that
     * decides how cancelling moves between steps.
     */
    @Override
    public final Dialog createDialog(final Context context, final DialogFactory factory) {
        // Cleared first so that a branch that builds nothing leaves the field null and reaches the
        // fallback.
        dialog = null;
        // The success screen shows the __success__ text; its confirm button, like cancelling it,
        // sends the finish message.
        if (params != null && params.get("__success__") != null) {
            String text = (String) params.get("__success__");
            DialogFactory dialogs = factory;
            Context ctx = context;
            View.OnClickListener listener = new View.OnClickListener() {
                public final void onClick(View v) {
                    switch (v.getId()) {
                        case 4: // confirm
                            trackView("Confirm clicked", null);
                            onMessage("fortumo:finish");
                            break;
                    }
                }
            };
            // create dialog
            Dialog dialog = dialogs.createBaseDialog();
            // create dialog parent view
            RelativeLayout dialogLayout = new RelativeLayout(ctx);
            LinearLayout.LayoutParams parentLayout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            parentLayout.setMargins(ResourceManager.dpToPx(ctx, 12), ResourceManager.dpToPx(ctx, 12), ResourceManager.dpToPx(ctx, 12), ResourceManager.dpToPx(ctx, 10));
            dialogLayout.setLayoutParams(parentLayout);
            // create title
            TextView title = dialogs.createTitleView(true);
            RelativeLayout.LayoutParams titleLayout = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleLayout.setMargins(0, ResourceManager.dpToPx(ctx, 15), 0, 0);
            titleLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            titleLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            titleLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            title.setLayoutParams(titleLayout);
            title.setId(1000);
            title.setText(ResourceManager.getString(ctx, "cc_pay_done_title"));
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            dialogLayout.addView(title);
            // message text
            TextView textView = dialogs.createLinkTextView();
            RelativeLayout.LayoutParams textLayout = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textLayout.setMargins(0, ResourceManager.dpToPx(ctx, 15), 0, 0);
            // Views are chained by id: the message sits below the title (1000) and the button
            // below the message (1), so these ids must stay unique within the layout.
            textLayout.addRule(RelativeLayout.BELOW, 1000);
            textLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            textLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            textView.setLayoutParams(textLayout);
            textView.setId(1);
            textView.setText(text);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            dialogLayout.addView(textView);
            // done button
            Button confirmButton = dialogs.createPrimaryButton();
            // The done button has a fixed 70 dp width and is centered below the message.
            RelativeLayout.LayoutParams actionsLayout = new RelativeLayout.LayoutParams(ResourceManager.dpToPx(ctx, 70),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            actionsLayout.setMargins(0, ResourceManager.dpToPx(ctx, 20), 0, 0);
            actionsLayout.addRule(RelativeLayout.BELOW, 1);
            actionsLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            confirmButton.setLayoutParams(actionsLayout);
            confirmButton.setOnClickListener(listener);
            confirmButton.setId(4);
            confirmButton.setText(ResourceManager.getString(ctx, "cc_pay_done_action"));
            dialogLayout.addView(confirmButton);
            // The footer attaches below the done button, id 4.
            addFooter(ctx, dialogs, dialogLayout, 4);
            // finalize dialog building
            dialogs.setDialogContent(dialog, false, dialogLayout);
            // The local dialog shadows the field, so this assignment is what publishes the built
            // dialog; without it the field stays null and the fallback replaces it.
            this.dialog = dialog;
        } else if (state == 0) {
            // create dialog here, for all
            if (dialogName.equals("select_existing_card") || dialogName.equals("setup_account")) {
                // select_existing_card and setup_account share this pay screen; they differ only
                // in the state that payClickListener's confirm chooses.
                DialogFactory dialogs = factory;
                Context ctx = context;
                CcbDialogHandler cd = this;
                String last4Digits = null;
                String cardType = null;
                String price = null;
                String currency = null;
                if (params != null) {
                    last4Digits = (String) cd.params.get("last4digits");
                }
                if (cd.params != null) {
                    cardType = (String) cd.params.get("cardType");
                }
                if (cd.params != null) {
                    price = (String) cd.params.get("price_amount");
                    currency = (String) cd.params.get("price_currency");
                }
                // create dialog
                Dialog dialog = dialogs.createBaseDialog();
                // create dialog parent view
                RelativeLayout dialogLayout = new RelativeLayout(ctx);
                LinearLayout.LayoutParams parentLayout = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                parentLayout.setMargins(ResourceManager.dpToPx(ctx, 12), ResourceManager.dpToPx(ctx, 12), ResourceManager.dpToPx(ctx, 12), ResourceManager.dpToPx(ctx, 10));
                dialogLayout.setLayoutParams(parentLayout);
                // An empty last4Digits means no saved card, which selects the new-card label and
                // leaves the card button without a listener.
                if (last4Digits == null) {
                    last4Digits = "";
                }
                // hidden link button
                Button packageText = dialogs.createLinkButton();
                RelativeLayout.LayoutParams packageLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                packageLayout.bottomMargin =  ResourceManager.dpToPx(ctx, 10);
                packageLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                packageLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                packageLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                packageText.setLayoutParams(packageLayout);
                // The hidden button (id 7) only serves as the top anchor for the image; as GONE it
                // takes no space.
                packageText.setId(7);
                packageText.setVisibility(View.GONE);
                packageText.setOnClickListener(payClickListener);
                dialogLayout.addView(packageText);
                // image
                ImageView imageView = new ImageView(ctx);
                RelativeLayout.LayoutParams imageLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                imageLayout.addRule(RelativeLayout.BELOW, 7);
                imageLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                imageView.setId(10);
                imageLayout.setMargins(0, ResourceManager.dpToPx(ctx, 2), ResourceManager.dpToPx(ctx, 12), 0);
                imageView.setLayoutParams(imageLayout);
                // iconRes -1 falls back to the cart drawable from ResourceManager.
                imageView.setImageDrawable(cd.iconRes != -1
                        ? ctx.getResources().getDrawable(cd.iconRes)
                        : ResourceManager.getDrawable(ctx, "cart"));
                dialogLayout.addView(imageView);
                // create title
                TextView title = dialogs.createTitleView(true);
                RelativeLayout.LayoutParams titleLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                titleLayout.addRule(RelativeLayout.ALIGN_TOP, 10);
                titleLayout.addRule(RelativeLayout.RIGHT_OF, 10);
                titleLayout.setMargins(0, 0, 0, 0);
                title.setLayoutParams(titleLayout);
                title.setId(8);
                // The title gets "price currency", e.g. "1.99 EUR", or "-" when either value is
                // missing.
                title.setText(ResourceManager.getString(ctx, "cc_pay_title", new String[] { (price != null && currency != null) ? price + " " + currency : "-" }));
                dialogLayout.addView(title);
                // card button
                Button textView;
                // Label choice: no digits gives the new-card text with no second label; digits
                // plus a card type give the detail text; digits alone give the plain text. The
                // last two carry the change label.
                if (TextUtils.isEmpty(last4Digits)) {
                    textView = dialogs.createTextButton(ResourceManager.getString(ctx, "cc_pay_new"), null);
                } else if (cardType != null) {
                    textView = dialogs.createTextButton(ResourceManager.getString(ctx, "cc_pay_detail", last4Digits, cardType), ResourceManager.getString(ctx, "cc_pay_change"));
                } else {
                    textView = dialogs.createTextButton(ResourceManager.getString(ctx, "cc_pay", last4Digits), ResourceManager.getString(ctx, "cc_pay_change"));
                }
                RelativeLayout.LayoutParams textLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textLayout.addRule(RelativeLayout.BELOW, 8);
                textLayout.addRule(RelativeLayout.ALIGN_LEFT, 8);
                textView.setLayoutParams(textLayout);
                textView.setId(6);
                // Only with a saved card does tapping the card button (id 6) reach
                // payClickListener's change case and the options list.
                if (!TextUtils.isEmpty(last4Digits)) {
                    textView.setOnClickListener(payClickListener);
                }
                dialogLayout.addView(textView);
                // buttons
                if (dialogs.isLargeScreen()) {
                    Button cancelButton = dialogs.createSecondaryButton();
                    RelativeLayout.LayoutParams cancelLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    cancelLayout.setMargins(0, ResourceManager.dpToPx(ctx, 10), 0, 0);
                    cancelLayout.addRule(RelativeLayout.ALIGN_LEFT, 8);
                    cancelLayout.addRule(RelativeLayout.BELOW, 6);
                    cancelButton.setLayoutParams(cancelLayout);
                    cancelButton.setOnClickListener(payClickListener);
                    cancelButton.setId(5);
                    cancelButton.setText(ResourceManager.getString(ctx, "cancel"));
                    dialogLayout.addView(cancelButton);

                    // confirm button right of cancel
                    Button confirmButton = dialogs.createPrimaryButton();
                    RelativeLayout.LayoutParams actionsLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    actionsLayout.setMargins(ResourceManager.dpToPx(ctx, 10), ResourceManager.dpToPx(ctx, 10), 0, 0);
                    actionsLayout.addRule(RelativeLayout.BELOW, 6);
                    actionsLayout.addRule(RelativeLayout.RIGHT_OF, 5);
                    confirmButton.setLayoutParams(actionsLayout);
                    confirmButton.setOnClickListener(payClickListener);
                    confirmButton.setId(4);
                    confirmButton.setText(ResourceManager.getString(ctx, "accept_and_buy"));
                    dialogLayout.addView(confirmButton);
                } else {
                    Button confirmButton = dialogs.createPrimaryButton();
                    RelativeLayout.LayoutParams actionsLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    actionsLayout.setMargins(0, ResourceManager.dpToPx(ctx, 10), 0, 0);
                    actionsLayout.addRule(RelativeLayout.BELOW, 6);
                    actionsLayout.addRule(RelativeLayout.ALIGN_LEFT, 8);
                    confirmButton.setLayoutParams(actionsLayout);
                    confirmButton.setOnClickListener(payClickListener);
                    confirmButton.setId(4);
                    confirmButton.setText(ResourceManager.getString(ctx, "accept_and_buy"));
                    dialogLayout.addView(confirmButton);
                }
                // The footer attaches below the confirm button, id 4, in both layouts.
                addFooter(ctx, dialogs, dialogLayout, 4);
                dialogs.setDialogContent(dialog, true, dialogLayout);
                this.dialog = dialog;
            } else if (dialogName.equals("add_credit_card")) {
                DialogFactory dialogs = factory;
                Context ctx = context;
                // Both the confirm and the cancel buttons of this form use cardClickListener.
                View.OnClickListener listener = this.cardClickListener;
                // create dialog
                Dialog dialog = dialogs.createBaseDialog();
                // create dialog parent view
                RelativeLayout dialogLayout = new RelativeLayout(ctx);
                LinearLayout.LayoutParams parentLayout = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                parentLayout.setMargins(ResourceManager.dpToPx(ctx, 12), ResourceManager.dpToPx(ctx, 12), ResourceManager.dpToPx(ctx, 12), ResourceManager.dpToPx(ctx, 10));
                dialogLayout.setLayoutParams(parentLayout);
                // action holding the card fields
                Action action = findAction("confirm");
                // A confirm action of any other type is treated as absent, so every field stays
                // visible and PatternFocusListener never casts a non-HttpAction.
                if (!(action instanceof HttpAction)) {
                    action = null;
                }
                // create title
                TextView title = dialogs.createTitleView(false);
                RelativeLayout.LayoutParams titleLayout = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                titleLayout.setMargins(0, ResourceManager.dpToPx(ctx, 4), 0, 0);
                titleLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                titleLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                titleLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                title.setLayoutParams(titleLayout);
                title.setId(1000);
                title.setText(ResourceManager.getString(ctx, "cc_card_title"));
                dialogLayout.addView(title);
                // card name
                EditText editText = dialogs.createEditTextField();
                RelativeLayout.LayoutParams nameLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                nameLayout.setMargins(0, ResourceManager.dpToPx(ctx, 10), 0, 0);
                nameLayout.addRule(RelativeLayout.BELOW, 1000);
                nameLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                nameLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                editText.setHint(ResourceManager.getString(ctx, "cc_card_name"));
                editText.setId(1001);
                editText.setLayoutParams(nameLayout);
                editText.setSingleLine(true);
                editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                // Each field is hidden when the confirm action does not declare its parameter;
                // with no action every field shows.
                if (action != null && ((HttpAction) action).getParam("card_holder_name") == null) {
                    editText.setVisibility(View.GONE);
                }
                dialogLayout.addView(editText);
                // card number
                editText = dialogs.createEditTextField();
                nameLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                nameLayout.setMargins(0, ResourceManager.dpToPx(ctx, 10), 0, 0);
                nameLayout.addRule(RelativeLayout.BELOW, 1001);
                nameLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                nameLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                editText.setHint(ResourceManager.getString(ctx, "cc_card_number"));
                editText.setId(1002);
                editText.setLayoutParams(nameLayout);
                editText.setSingleLine(true);
                // The first group's sizes 4, 6 and 5 add up to 15, and its length check is widened
                // to accept any length up to 15; the second group is built from 4 and 4.
                editText.addTextChangedListener(new GroupedTextFormatter(' ', new GroupedTextFormatter.Group[] {
                        new GroupedTextFormatter.Group(new int[] { 4, 6, 5 }) {
                            public final boolean isLengthCorrect(int length) {
                                return (super.isLengthCorrect(length) || length <= 15);
                            }
                        },
                        new GroupedTextFormatter.Group(4, 4)
                }));
                // Final copy so the anonymous watcher can clear the error on this same view.
                final EditText cardNumberText = editText;
                editText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable s) {
                        // an edited number drops the previous validation error
                        cardNumberText.setError(null);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
                editText.setKeyListener(new CharKeyListener(' '));
                // Leaving the card number field checks its length at once, passing focus=false so
                // focus is not pulled back.
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus == false) {
                            validateCardNumber((EditText) view, false);
                        }
                    }
                });
                if (action != null && ((HttpAction) action).getParam("card_number") == null) {
                    editText.setVisibility(View.GONE);
                }
                dialogLayout.addView(editText);
                // card expiration date
                editText = dialogs.createEditTextField();
                nameLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                nameLayout.setMargins(0, ResourceManager.dpToPx(ctx, 10), 0, 0);
                nameLayout.addRule(RelativeLayout.BELOW, 1002);
                nameLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                nameLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                editText.setHint(ResourceManager.getString(ctx, "cc_card_expires"));
                editText.setId(1003);
                editText.setLayoutParams(nameLayout);
                editText.setSingleLine(true);
                editText.addTextChangedListener(new GroupedTextFormatter());
                editText.addTextChangedListener(new AutoAdvanceWatcher(editText, 5));
                editText.setKeyListener(new CharKeyListener('/'));
                // On focus loss the expiry is checked first; the parameter's pattern is checked
                // only when that passes, so the more specific error is not overwritten.
                editText.setOnFocusChangeListener(new PatternFocusListener(action, "card_expiration_date") {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus == false) {
                            if (validateExpiry((EditText) view, false)) {
                                super.onFocusChange(view, hasFocus);
                            }
                        }
                    }
                });
                if (action != null && ((HttpAction) action).getParam("card_expiration_date") == null) {
                    editText.setVisibility(View.GONE);
                }
                dialogLayout.addView(editText);
                // card cvv
                editText = dialogs.createEditTextField();
                nameLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                nameLayout.setMargins(0, ResourceManager.dpToPx(ctx, 10), 0, 0);
                nameLayout.addRule(RelativeLayout.BELOW, 1003);
                nameLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                nameLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                editText.setHint(ResourceManager.getString(ctx, "cc_card_cvv"));
                editText.setId(1004);
                if (action != null && ((HttpAction) action).getParam("card_cvv") == null) {
                    editText.setVisibility(View.GONE);
                }
                editText.setLayoutParams(nameLayout);
                editText.setSingleLine(true);
                // Digits only; validateCvv on focus loss then checks for 3 or 4 characters.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.addTextChangedListener(new AutoAdvanceWatcher(editText, 4));
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public final void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus == false) {
                            validateCvv((EditText) view, false);
                        }
                    }
                });
                dialogLayout.addView(editText);
                // state and zip row
                LinearLayout usLayout = new LinearLayout(ctx);

                // The state and zip row gets id 4323 so the city field can sit below it.
                RelativeLayout.LayoutParams stateLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                stateLayout.setMargins(0, ResourceManager.dpToPx(ctx, 10), 0, 0);
                stateLayout.addRule(RelativeLayout.BELOW, 1004);
                stateLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                stateLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                usLayout.setLayoutParams(stateLayout);
                usLayout.setId(4323);
                // state select button
                Button dropdownButton = dialogs.createDropdownButton();
                // null means no state was ever set, an empty string means the state was set with
                // no code, and any other value is a state code.
                String stateCode = getParam("__state__");
                dropdownButton.setOnClickListener(cardClickListener);
                dropdownButton.setId(1005);
                // Example: null shows the state hint, "" shows N/A, "CA" shows CA.
                dropdownButton.setText(stateCode != null ? stateCode.length() > 0 ? stateCode : "N/A" : ResourceManager.getString(ctx, "cc_card_state"));
                dropdownButton.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
                usLayout.addView(dropdownButton);
                // When the action has no state parameter the button is hidden and set to null,
                // which turns off the state-dependent hiding of zip, city and address below.
                if (action != null && ((HttpAction) action).getParam("card_holder_state") == null) {
                    dropdownButton.setVisibility(View.GONE);
                    dropdownButton = null;
                }
                // card zip
                editText = dialogs.createEditTextField();
                editText.setHint(ResourceManager.getString(ctx, "cc_card_zip"));
                editText.setId(1007);
                editText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                editText.setSingleLine(true);
                editText.setOnFocusChangeListener(new PatternFocusListener(action, new String[]{ "card_holder_zip", "card_holder_zip_numeric" }));
                // Zip is GONE when neither zip parameter is declared, and INVISIBLE while a state
                // button exists but no code is set, so it keeps its half of the row.
                if (action != null && ((HttpAction) action).getParam("card_holder_zip") == null && ((HttpAction) action).getParam("card_holder_zip_numeric") == null) {
                    editText.setVisibility(View.GONE);
                } else if (dropdownButton != null && TextUtils.isEmpty(stateCode)) {
                    editText.setVisibility(View.INVISIBLE); // just hide, don't change size
                }
                // When the numeric zip variant is declared, the field takes digits only.
                if (action != null && ((HttpAction) action).getParam("card_holder_zip_numeric") != null) {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                usLayout.addView(editText);
                // add us layout now
                dialogLayout.addView(usLayout);

                // city
                AutoCompleteTextView cityText = dialogs.createAutoCompleteTextView();
                nameLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                nameLayout.setMargins(0, ResourceManager.dpToPx(ctx, 10), 0, 0);
                nameLayout.addRule(RelativeLayout.BELOW, 4323);
                nameLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                nameLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                cityText.setHint(ResourceManager.getString(ctx, "cc_card_city"));
                cityText.setId(1006);
                cityText.setLayoutParams(nameLayout);
                cityText.setSingleLine(true);
                cityText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                // With no address field after it, the city field's keyboard action is Done instead
                // of Next.
                if (action == null || ((HttpAction) action).getParam("card_holder_address") == null) {
                    cityText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                } else {
                    cityText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                }
                // City suggestions come from the UsState entry for the code, when that entry has a
                // city list.
                if (stateCode != null && stateCode.length() > 0) {
                    UsState usState = UsState.findByCode(stateCode);
                    if (usState != null && usState.cities != null) {
                        cityText.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_dropdown_item_1line, usState.cities));
                    }
                }
                // && binds tighter than ||, so the field is hidden while a state must still be
                // chosen, or whenever the action lacks card_holder_city.
                if (dropdownButton != null && TextUtils.isEmpty(stateCode) || (action != null && ((HttpAction) action).getParam("card_holder_city") == null)) {
                    cityText.setVisibility(View.GONE);
                }
                dialogLayout.addView(cityText);
                // address
                editText = dialogs.createEditTextField();
                nameLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                nameLayout.setMargins(0, ResourceManager.dpToPx(ctx, 10), 0, 0);
                nameLayout.addRule(RelativeLayout.BELOW, 1006);
                nameLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                nameLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                editText.setHint(ResourceManager.getString(ctx, "cc_card_address"));
                editText.setId(1008);
                editText.setLayoutParams(nameLayout);
                editText.setSingleLine(true);
                editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                // Same rule as for the city, using card_holder_address.
                if (dropdownButton != null && TextUtils.isEmpty(stateCode) ||
                        (action != null && ((HttpAction) action).getParam("card_holder_address") == null)) {
                    editText.setVisibility(View.GONE);
                }
                dialogLayout.addView(editText);
                // confirm button
                Button confirmButton = dialogs.createPrimaryButton();
                RelativeLayout.LayoutParams actionsLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                actionsLayout.setMargins(0, ResourceManager.dpToPx(ctx, 20), 0, 0);
                actionsLayout.addRule(RelativeLayout.BELOW, 1008);
                actionsLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                confirmButton.setLayoutParams(actionsLayout);
                // listener is cardClickListener, so confirm runs the full form validation.
                confirmButton.setOnClickListener(listener);
                confirmButton.setId(4);
                confirmButton.setText(ResourceManager.getString(ctx, "accept_and_buy"));
                dialogLayout.addView(confirmButton);
                if (dialogs.isLargeScreen()) {
                    Button cancelButton = dialogs.createSecondaryButton();
                    RelativeLayout.LayoutParams cancelLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    cancelLayout.setMargins(0, ResourceManager.dpToPx(ctx, 20), ResourceManager.dpToPx(ctx, 10), 0);
                    cancelLayout.addRule(RelativeLayout.LEFT_OF, 4);
                    cancelLayout.addRule(RelativeLayout.BELOW, 1008);
                    cancelButton.setLayoutParams(cancelLayout);
                    cancelButton.setOnClickListener(listener);
                    cancelButton.setId(5);
                    cancelButton.setText(ResourceManager.getString(ctx, "cancel"));
                    dialogLayout.addView(cancelButton);
                }
                // bank image on the left
                Drawable bank = ResourceManager.getDrawable(ctx, "bank");
                int addFooterAfter = 4;
                if (bank != null) {
                    ImageView bankImage = new ImageView(ctx);
                    RelativeLayout.LayoutParams bankLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    bankLayout.addRule(RelativeLayout.BELOW, 4);
                    bankLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    bankImage.setId(1009);
                    bankLayout.setMargins(0, ResourceManager.dpToPx(ctx, 10), 0, 0);
                    bankImage.setLayoutParams(bankLayout);
                    bankImage.setImageDrawable(bank);
                    dialogLayout.addView(bankImage);
                    addFooterAfter = 1009;
                }
                // footer
                addFooter(ctx, dialogs, dialogLayout, addFooterAfter);
                // finalize dialog building
                dialogs.setDialogContent(dialog, false, dialogLayout);
                this.dialog = dialog;
            } else if (dialogName.equals("verify_cvv")) {

                DialogFactory dialogs = factory;
                Context ctx = context;

                // The CVV prompt is a factory input dialog with numeric input; cvvClickListener
                // reads its input as view id 12, and a cancel label is passed only on large
                // screens.
                dialog = dialogs.createInputDialog(ResourceManager.getString(ctx, "cc_verify_ccv_title"), null, null,
                        ResourceManager.getString(ctx, "cc_verify_ccv"), InputType.TYPE_CLASS_NUMBER,
                        ResourceManager.getString(ctx, "cc_verify_ccv_confirm_action"), null,
                        dialogs.isLargeScreen() ? ResourceManager.getString(ctx, "cancel") : null,
                        cvvClickListener);
            }
        } else if (state == 1) { //Login
            // Login view: confirm requires both fields, hashes the password and submits
            // login_account; id 6 moves to recovery in state 3.
            final Context ctx = context;
            final CcbDialogHandler cd = this;
            View.OnClickListener listener = new View.OnClickListener() {
                public final void onClick(View v) {
                    switch (v.getId()) {
                        case 4: // confirm
                            Action action = findAction("login_account");
                            if (action != null && cd.dialog != null) {
                                // email
                                EditText emailText = (EditText) cd.dialog.findViewById(1010); // Login email
                                // Ids 1010 and 1011 are also used by the account creation view;
                                // only one of the two is built at a time.
                                EditText passwordText = (EditText) cd.dialog.findViewById(1011); // Login password
                                String email = emailText.getText().toString();
                                String password = passwordText.getText().toString();

                                // Email is checked first, so with both fields empty only the email
                                // error shows.
                                if (TextUtils.isEmpty(email)) {
                                    emailText.setError(ResourceManager.getString(emailText.getContext(), "cc_error_required"));
                                    emailText.requestFocus();
                                    break;
                                } else if (TextUtils.isEmpty(password)) {
                                    passwordText.setError(ResourceManager.getString(passwordText.getContext(), "cc_error_required"));
                                    passwordText.requestFocus();
                                    break;
                                }

                                trackView("Confirm clicked", null);
                                action.addParam(new Action.ActionParam("email", email, true, null));
                                action.addParam(new Action.ActionParam("password", sha1Hex(password), true, null));
                                pendingEvent = "Login view displayed";
                                onAction(action);
                            }
                            break;
                        case 5: // cancel
                            if (cd.dialog != null) {
                                // dialog here is the field, the same object as cd.dialog.
                                dialog.cancel();        //cancel all
                            }
                            break;
                        case 6: // forgot
                            trackView("Forgot clicked", null);
                            state = 3;
                            onMessage("fortumo:dialog/action");
                            break;
                    }
                }
            };
            // create dialog
            Dialog dialog = factory.createBaseDialog();
            // create dialog parent view
            RelativeLayout dialogLayout = new RelativeLayout(ctx);
            LinearLayout.LayoutParams parentLayout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            parentLayout.setMargins(ResourceManager.dpToPx(ctx, 12), ResourceManager.dpToPx(ctx, 12), ResourceManager.dpToPx(ctx, 12), ResourceManager.dpToPx(ctx, 10));
            dialogLayout.setLayoutParams(parentLayout);
            // create title
            TextView title = factory.createTitleView(false);
            RelativeLayout.LayoutParams titleLayout = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleLayout.setMargins(0, ResourceManager.dpToPx(ctx, 4), 0, 0);
            titleLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            titleLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            titleLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            title.setLayoutParams(titleLayout);
            title.setId(1000);
            title.setText(ResourceManager.getString(ctx, "cc_login_title"));
            dialogLayout.addView(title);

            // email edit box
            EditText editText = factory.createEditTextField();
            RelativeLayout.LayoutParams nameLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nameLayout.setMargins(0, ResourceManager.dpToPx(ctx, 10), 0, 0);
            nameLayout.addRule(RelativeLayout.BELOW, 1000);
            nameLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            nameLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            editText.setHint(ResourceManager.getString(ctx, "cc_email"));
            editText.setId(1010);
            editText.setLayoutParams(nameLayout);
            editText.setSingleLine(true);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            dialogLayout.addView(editText);

            // password edit box
            editText = factory.createEditTextField();
            RelativeLayout.LayoutParams passLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            passLayout.setMargins(0, ResourceManager.dpToPx(ctx, 10), 0, 0);
            passLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            passLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The password field sits below the email field (1010), and the buttons sit below the
            // password field (1011).
            passLayout.addRule(RelativeLayout.BELOW, 1010); // email edit box
            editText.setHint(ResourceManager.getString(ctx, "cc_password"));
            editText.setId(1011);
            editText.setLayoutParams(passLayout);
            editText.setSingleLine(true);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            dialogLayout.addView(editText);

            Button confirmButton = factory.createPrimaryButton();
            RelativeLayout.LayoutParams actionsLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            actionsLayout.setMargins(0, ResourceManager.dpToPx(ctx, 20), 0, 0);
            actionsLayout.addRule(RelativeLayout.BELOW, 1011);
            actionsLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            confirmButton.setLayoutParams(actionsLayout);
            confirmButton.setOnClickListener(listener);
            confirmButton.setId(4);
            confirmButton.setText(ResourceManager.getString(ctx, "confirm"));
            dialogLayout.addView(confirmButton);
            if (factory.isLargeScreen()) {
                Button cancelButton = factory.createSecondaryButton();
                RelativeLayout.LayoutParams cancelLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cancelLayout.setMargins(0, ResourceManager.dpToPx(ctx, 20), ResourceManager.dpToPx(ctx, 10), 0);
                cancelLayout.addRule(RelativeLayout.LEFT_OF, 4);
                cancelLayout.addRule(RelativeLayout.BELOW, 1011);
                cancelButton.setLayoutParams(cancelLayout);
                cancelButton.setOnClickListener(listener);
                cancelButton.setId(5);
                cancelButton.setText(ResourceManager.getString(ctx, "cancel"));
                dialogLayout.addView(cancelButton);
            }
            // forgot password button
            Button descButton = factory.createEmptyButton();
            RelativeLayout.LayoutParams descLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            descLayout.setMargins(0, ResourceManager.dpToPx(ctx, 12), 0, 0);
            // The forgot button sits at the left, aligned on the confirm button's baseline.
            descLayout.addRule(RelativeLayout.ALIGN_BASELINE, 4);
            descLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            descButton.setLayoutParams(descLayout);
            descButton.setText(ResourceManager.getString(ctx, "cc_password_forgot"));
            descButton.setId(6);
            descButton.setOnClickListener(listener);
            dialogLayout.addView(descButton);
            // add footer
            addFooter(ctx, factory, dialogLayout, 4);
            factory.setDialogContent(dialog, false, dialogLayout);
            this.dialog = dialog;
        } else if (state == 2) { //Confirm password
            DialogFactory dialogs = factory;
            Context ctx = context;
            final CcbDialogHandler cd = this;
            // Password confirmation (state 2): confirm submits confirm_password with the hashed
            // password from input view 12, id 5 cancels, id 6 moves to recovery in state 3.
            View.OnClickListener listener = new View.OnClickListener() {
                public final void onClick(View v) {
                    switch (v.getId()) {
                        case 4: // confirm
                            Action action = findAction("confirm_password");
                            if (action != null && cd.dialog != null) {
                                // password
                                EditText passwordText = (EditText) cd.dialog.findViewById(12);
                                String password = passwordText.getText().toString();
                                if (TextUtils.isEmpty(password)) {
                                    // An empty password is logged as declined with the field name
                                    // before any request is made.
                                    trackView("Payment confirmation declined", "password");
                                    passwordText.setError(ResourceManager.getString(passwordText.getContext(), "cc_error_required"));
                                    passwordText.requestFocus();
                                    break;
                                }
                                trackView("Confirm clicked", null);
                                action.addParam(new Action.ActionParam("password", sha1Hex(password), true, null));
                                pendingEvent = "Payment confirmation displayed";
                                onAction(action);
                            }
                            break;
                        case 5: // cancel
                            if (cd.dialog != null) {
                                dialog.cancel();        //cancel all
                            }
                            break;
                        case 6: // forgot
                            trackView("Forgot clicked", null);
                            state = 3;
                            onMessage("fortumo:dialog/action");
                            break;
                    }
                }
            };
            // The params email is passed in the second argument position; the recovery view passes
            // it in the third.
            dialog = dialogs.createInputDialog(ResourceManager.getString(ctx, "cc_password_confirm_title"),
                    cd.params != null ? (String) cd.params.get("email") : null, null,
                    ResourceManager.getString(ctx, "cc_password"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                    ResourceManager.getString(ctx, "cc_password_confirm_action"),
                    ResourceManager.getString(ctx, "cc_password_forgot"),
                    dialogs.isLargeScreen() ? ResourceManager.getString(ctx, "cancel") : null,
                    listener);

        } else if (state == 3) {// recovery credentials
            DialogFactory dialogs = factory;
            Context ctx = context;
            final CcbDialogHandler cd = this;
            View.OnClickListener listener = new View.OnClickListener() {
                public final void onClick(View v) {
                    switch (v.getId()) {
                        case 4: // confirm
                            // Recovery sends the email as typed to recover_password; nothing is
                            // hashed here.
                            Action action = findAction("recover_password");
                            if (action != null && cd.dialog != null) {
                                // email
                                EditText emailText = (EditText) cd.dialog.findViewById(12);
                                String email = emailText.getText().toString();
                                if (TextUtils.isEmpty(email)) {
                                    trackView("Forgot failed", "email");
                                    emailText.setError(ResourceManager.getString(emailText.getContext(), "cc_error_required"));
                                    emailText.requestFocus();
                                    break;
                                }
                                trackView("Confirm clicked", null);
                                action.addParam(new Action.ActionParam("email", email, true, null));
                                pendingEvent = "Forgot view displayed";
                                onAction(action);
                            }
                            break;
                        case 5: // cancel
                            if (cd.dialog != null) {
                                dialog.cancel();        //cancel all
                            }
                            break;
                    }
                }
            };
            dialog = dialogs.createInputDialog(ResourceManager.getString(ctx, "cc_password_recover_title"), null,
                    cd.params != null ? (String) cd.params.get("email") : null,
                    ResourceManager.getString(ctx, "cc_email"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                    ResourceManager.getString(ctx, "cc_password_recover_action"),
                    null,
                    dialogs.isLargeScreen() ? ResourceManager.getString(ctx, "cancel") : null,
                    listener);

        } else if (state == 4) {
            Context ctx = context;

            // Item positions map to states in the click handler: 0 goes to state 5, 1 to the login
            // view (state 1), 2 to account creation (state 6).
            String[] options = {
                ResourceManager.getString(ctx, "cc_option_change_card"),
                ResourceManager.getString(ctx, "cc_option_change_account"),
                ResourceManager.getString(ctx, "cc_option_create_account")
            };
            String[] descs = { null, null, null };

            OptionsAdapter optionsAdapter = new OptionsAdapter(ctx, options, descs);
            // -1 leaves no item preselected.
            AlertDialog alertDialog = new AlertDialog.Builder(ctx).setSingleChoiceItems(optionsAdapter, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // State is reset to 0 before the branches, so a position outside 0 to 2 leaves
                    // the entry view state. Example: tapping the second item ends with state 1 and
                    // the login view.
                    state = 0;
                    dialog.dismiss();
                    if (which == 0) {
                        trackView("Change card clicked", null);
                        state = 5;
                        onMessage("fortumo:dialog/action");
                    } else if (which == 1) {
                        trackView("Change account clicked", null);
                        state = 1;
                        onMessage("fortumo:dialog/action");
                    } else if (which == 2) {
                        trackView("Create account clicked", null);
                        state = 6;
                        onMessage("fortumo:dialog/action");
                    }
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    state = 0;
                    onMessage("fortumo:dialog/action");
                }
            }).create();
            // Window features must be requested before the dialog's content exists, so this runs
            // right after create and before the dialog is shown.
            alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            this.dialog = alertDialog;
        } else if (state == 5) {
            DialogFactory dialogs = factory;
            Context ctx = context;
            final CcbDialogHandler cd = this;
            View.OnClickListener listener = new View.OnClickListener() {
                public final void onClick(View v) {
                    switch (v.getId()) {
                        case 4: // confirm
                            // Same flow as state 2, but the hashed password is submitted to
                            // confirm_new_card.
                            Action action = findAction("confirm_new_card");
                            if (action != null && cd.dialog != null) {
                                // password
                                EditText passwordText = (EditText) cd.dialog.findViewById(12);
                                String password = passwordText.getText().toString();
                                if (TextUtils.isEmpty(password)) {
                                    trackView("Payment confirmation declined", "password");
                                    passwordText.setError(ResourceManager.getString(passwordText.getContext(), "cc_error_required"));
                                    passwordText.requestFocus();
                                    break;
                                }
                                trackView("Confirm clicked", null);
                                action.addParam(new Action.ActionParam("password", sha1Hex(password), true, null));
                                pendingEvent = "Payment confirmation displayed";
                                onAction(action);
                            }
                            break;
                        case 5: // cancel
                            if (cd.dialog != null) {
                                dialog.cancel();        //cancel all
                            }
                            break;
                        case 6: // forgot
                            trackView("Forgot clicked", null);
                            state = 3;      // Recovery view
                            onMessage("fortumo:dialog/action");
                            break;
                    }
                }
            };
            dialog = dialogs.createInputDialog(ResourceManager.getString(ctx, "cc_password_confirm_title"),
                    cd.params != null ? (String) cd.params.get("email") : null, null,
                    ResourceManager.getString(ctx, "cc_password"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                    ResourceManager.getString(ctx, "cc_password_confirm_action"),
                    ResourceManager.getString(ctx, "cc_password_forgot"),
                    dialogs.isLargeScreen() ? ResourceManager.getString(ctx, "cancel") : null,
                    listener);

        } else if (state == 6) {
            // Account creation view (state 6); accountClickListener handles its confirm, cancel
            // and login buttons.
            DialogFactory dialogs = factory;
            Context ctx = context;

            // create dialog
            Dialog dialog = dialogs.createBaseDialog();
            // create dialog parent view
            RelativeLayout dialogLayout = new RelativeLayout(ctx);
            LinearLayout.LayoutParams parentLayout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            parentLayout.setMargins(ResourceManager.dpToPx(ctx, 12), ResourceManager.dpToPx(ctx, 12), ResourceManager.dpToPx(ctx, 12), ResourceManager.dpToPx(ctx, 10));
            dialogLayout.setLayoutParams(parentLayout);
            // caption
            TextView title = dialogs.createTitleView(false);
            RelativeLayout.LayoutParams titleLayout = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleLayout.setMargins(0, ResourceManager.dpToPx(ctx, 4), 0, 0);
            titleLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            titleLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            titleLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            title.setLayoutParams(titleLayout);
            title.setId(1000);
            title.setText(ResourceManager.getString(ctx, "cc_new_account_title"));
            dialogLayout.addView(title);
            // email edit box
            EditText editText = dialogs.createEditTextField();
            RelativeLayout.LayoutParams nameLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nameLayout.setMargins(0, ResourceManager.dpToPx(ctx, 10), 0, 0);
            nameLayout.addRule(RelativeLayout.BELOW, 1000);
            nameLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            nameLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            editText.setHint(ResourceManager.getString(ctx, "cc_email"));
            editText.setId(1010);
            editText.setLayoutParams(nameLayout);
            editText.setSingleLine(true);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            dialogLayout.addView(editText);
            // on large screens both password fields sit side by side around a center separator; elsewhere
            // they are stacked
            boolean stacked = (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE;
            // Only SCREENLAYOUT_SIZE_LARGE counts here; small, normal and xlarge screens get the
            // stacked layout.
            if (!stacked) {
                ImageView separator;
                RelativeLayout.LayoutParams separatorLayout;
                separator = new ImageView(ctx);
                // A 1x1 view centered below the email field is the split point: the password field
                // goes left of it and the repeat field right of it.
                separatorLayout = new RelativeLayout.LayoutParams(1, 1);
                separatorLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
                separatorLayout.addRule(RelativeLayout.BELOW, 1010);
                separator.setId(99);
                separator.setImageDrawable(new ColorDrawable(0xff4d4d4d));
                separator.setLayoutParams(separatorLayout);
                dialogLayout.addView(separator);
            }
            // password edit box
            editText = dialogs.createEditTextField();
            RelativeLayout.LayoutParams passLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            passLayout.setMargins(0, ResourceManager.dpToPx(ctx, 10), 0, 0);
            passLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            if (stacked) {
                passLayout.addRule(RelativeLayout.BELOW, 1010);
                passLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                passLayout.addRule(RelativeLayout.BELOW, 99);
                passLayout.addRule(RelativeLayout.LEFT_OF, 99);
            }
            editText.setHint(ResourceManager.getString(ctx, "cc_password"));
            editText.setId(1011);
            editText.setLayoutParams(passLayout);
            editText.setSingleLine(true);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            dialogLayout.addView(editText);
            // verification password edit box
            editText = dialogs.createEditTextField();
            passLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            passLayout.setMargins(0, ResourceManager.dpToPx(ctx, 10), 0, 0);
            passLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            if (stacked) {
                passLayout.addRule(RelativeLayout.BELOW, 1011);
                passLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else {
                passLayout.addRule(RelativeLayout.BELOW, 99);
                passLayout.addRule(RelativeLayout.RIGHT_OF, 99);
            }
            editText.setHint(ResourceManager.getString(ctx, "cc_password_repeat"));
            editText.setId(1012);
            editText.setLayoutParams(passLayout);
            editText.setSingleLine(true);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            dialogLayout.addView(editText);

            // description text
            TextView textView = dialogs.createLinkTextView();
            RelativeLayout.LayoutParams textLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textLayout.setMargins(0, ResourceManager.dpToPx(ctx, 10), 0, 0);
            textLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            textLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            textLayout.addRule(RelativeLayout.BELOW, 1012);
            textView.setLayoutParams(textLayout);
            // The hint text (id 1) anchors the confirm and cancel buttons below it.
            textView.setId(1);
            textView.setText(ResourceManager.getString(ctx, "cc_new_account_hint"));
            dialogLayout.addView(textView);
            // confirm button
            Button confirmButton = dialogs.createPrimaryButton();
            RelativeLayout.LayoutParams actionsLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            actionsLayout.setMargins(0, ResourceManager.dpToPx(ctx, 20), 0, 0);
            actionsLayout.addRule(RelativeLayout.BELOW, 1);
            actionsLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            confirmButton.setLayoutParams(actionsLayout);
            confirmButton.setOnClickListener(accountClickListener);
            confirmButton.setId(4);
            confirmButton.setText(ResourceManager.getString(ctx, "confirm"));
            dialogLayout.addView(confirmButton);

            if (dialogs.isLargeScreen()) {
                Button cancelButton = dialogs.createSecondaryButton();
                RelativeLayout.LayoutParams cancelLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cancelLayout.setMargins(0, ResourceManager.dpToPx(ctx, 20), ResourceManager.dpToPx(ctx, 10), 0);
                cancelLayout.addRule(RelativeLayout.LEFT_OF, 4);
                cancelLayout.addRule(RelativeLayout.BELOW, 1);
                cancelButton.setLayoutParams(cancelLayout);
                cancelButton.setOnClickListener(accountClickListener);
                cancelButton.setId(5);
                cancelButton.setText(ResourceManager.getString(ctx, "cancel"));
                dialogLayout.addView(cancelButton);
            }
            // login button
            Button descButton = dialogs.createEmptyButton();
            RelativeLayout.LayoutParams descLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            descLayout.setMargins(0, ResourceManager.dpToPx(ctx, 12), 0, 0);
            descLayout.addRule(RelativeLayout.ALIGN_BASELINE, 4);
            descLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            descButton.setLayoutParams(descLayout);
            descButton.setText(ResourceManager.getString(ctx, "cc_login"));
            descButton.setId(6);
            descButton.setOnClickListener(accountClickListener);
            dialogLayout.addView(descButton);
            // add footer
            addFooter(ctx, dialogs, dialogLayout, 4);
            // finalize dialog building
            dialogs.setDialogContent(dialog, false, dialogLayout);
            this.dialog = dialog;

        } else if (state == 7) {
            // Footer HTML view (state 7), opened from the terms link.
            DialogFactory dialogs = factory;
            Context ctx = context;
            final CcbDialogHandler cd = this;
            View.OnClickListener listener = new View.OnClickListener() {
                public final void onClick(View v) {
                    switch (v.getId()) {
                        case 4: // back
                        case 5:
                            trackView("Cancel clicked", null);
                            state = 0;
                            onMessage("fortumo:dialog/action");
                            break;
                    }
                }
            };
            // Only the first label is given; both ids 4 and 5 go back to state 0.
            String[] buttons = new String[]{ResourceManager.getString(ctx, "back"), null, null};
            dialog = dialogs.createWebDialog(cd.footerHtml, buttons, listener);
        }

        // Reached when no branch built a dialog. Example: an unrecognised dialogName "abc" in
        // state 0 gives the text "Unknown dialog: abc/0".
        if (dialog == null) {
            // create some failback
            dialog = factory.createOkDialog(new StringBuilder("Unknown dialog: ").append(dialogName)
                    .append("/")
                    .append(Integer.toString(state))
                    .toString(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackView("Cancel clicked", null);
                    // The OK click reports a cancel through cancelListener, with the field as the
                    // dialog.
                    cancelListener.onCancel(dialog);
                }
            });
        }
        if (dialog != null) {
            // One cancel listener serves every built dialog and decides where cancelling leads;
            // for the options list it takes the place of the listener given to its builder.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling the success screen finishes, like its done button.
                    if (params != null && params.get("__success__") != null) {
                        onMessage("fortumo:finish");
                    } else if (state == 0) {
                        // In state 0, add_credit_card and verify_cvv send the restart message
                        // unless params hold noRestart; any other name, or noRestart, reports a
                        // cancel to cancelListener when one is set.
                        if ((dialogName.equals("add_credit_card") || dialogName.equals("verify_cvv")) && (params == null || params.get("noRestart") == null)) {
                            trackView("Back clicked", null);
                            onMessage("fortumo:dialog/restart");
                        } else if (cancelListener != null) {
                            trackView("Cancel clicked", null);
                            cancelListener.onCancel(dialogInterface);
                        }
                    } else {
                        if (dialogName.equals("setup_account")) {
                            // Leaving the options list (state 4) logs no Back event.
                            if (state != 4) {
                                trackView("Back clicked", null);
                            }
                            // setup_account walks back one step: recovery (3) to login (1), login
                            // (1) to account creation (6), anything else to 0. Example: cancelling
                            // login in setup_account shows the create-account view.
                            state = (state == 3) ? 1 : (state == 1) ? 6 : 0;
                            onMessage("fortumo:dialog/action");
                        } else {
                            // Other names always go back to the entry view.
                            trackView("Back clicked", null);
                            state = 0;
                            onMessage("fortumo:dialog/action");
                        }
                    }
                }
            });
        }
        return dialog;
    }

    /**
     * Logs the step name for the view just built through trackStep, so a repeat of the same step
     * is logged once; states 2 and 5 share the login step name, and states 4 and 7 log nothing.
     */
    @Override
    public final void prepareDialog(Context ctx, Dialog dlg, DialogFactory df) {
        if (params != null && params.get("__success__") != null) {
            trackStep("Payment successful displayed");
        } else if (state == 0) {
            if (dialogName.equals("select_existing_card") || dialogName.equals("setup_account")) {
                trackStep("Payment dialog displayed");
            } else if (dialogName.equals("add_credit_card")) {
                trackStep("Add card displayed");
            } else if (dialogName.equals("verify_cvv")) {
                trackStep("Payment cvv displayed");
            }
        } else if (state == 1) {
            trackStep("Login view displayed");
        } else if (state == 2) {
            trackStep("Login view displayed");
        } else if (state == 3) {
            trackStep("Forgot view displayed");
        } else if (state == 4) {
            // not tracked
        } else if (state == 5) {
            trackStep("Login view displayed");
        } else if (state == 6) {
            trackStep("Create new Account displayed");
        } else if (state == 7) {
            // not tracked
        }
    }

    /**
     * Returns the handler's own map rather than a copy, so a put through it also changes what
     * getArguments saves.
     */
    @Override
    public final Map getParams() {
        return params;
    }

    /**
     * After the base class stores the value, a __state__ value with a built dialog updates the
     * card form in place: the button text, the city suggestions and the visibility of zip, city
     * and address. Example: value "" gives N/A, an INVISIBLE zip, and GONE city and address.
     */
    @Override
    public final void putParam(String name, String value) {
        super.putParam(name, value);
        if (name != null && name.equals("__state__") && dialog != null) {
            Button button = (Button) dialog.findViewById(1005);
            AutoCompleteTextView text = (AutoCompleteTextView) dialog.findViewById(1006);
            EditText zipText = null;
            EditText cityText = null;
            EditText addressText = null;

            // The action is read only to check which of the fields it declares.
            Action action = findAction("confirm");

            if (button != null) {
                button.setText(value.length() == 0 ? "N/A" : value);
            }
            if (text != null) {
                // An empty or unknown code sets a null adapter, clearing the city suggestions.
                UsState usState = value != null && value.length() > 0 ? UsState.findByCode(value) : null;
                text.setAdapter(usState != null && usState.cities != null
                        ? new ArrayAdapter<String>(dialog.getContext(), android.R.layout.simple_dropdown_item_1line, usState.cities) : null);
            }
            zipText = (EditText) dialog.findViewById(1007);      // plain or numeric zip
            if (zipText != null && action != null && (((HttpAction) action).getParam("card_holder_zip") != null || ((HttpAction) action).getParam("card_holder_zip_numeric") != null)) {
                // INVISIBLE rather than GONE keeps the zip's half of the row.
                zipText.setVisibility(TextUtils.isEmpty(value) ? View.INVISIBLE : View.VISIBLE);
            }
            cityText = (EditText) dialog.findViewById(1006);
            if (cityText != null && action != null && ((HttpAction) action).getParam("card_holder_city") != null) {
                cityText.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
            }
            addressText = (EditText) dialog.findViewById(1008);
            if (addressText != null && action != null && ((HttpAction) action).getParam("card_holder_address") != null) {
                addressText.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Writes each field that the Bundle constructor reads, under the same keys; ATYPE is written
     * with CCB but not read by that constructor.
     */
    @Override
    public final Bundle getArguments() {
        Bundle bundle = new Bundle();

        bundle.putString("com.fortumo.android.key.ATYPE", "CCB");
        bundle.putString("com.fortumo.android.key.NAME", dialogName);
        bundle.putString("com.fortumo.android.key.DISPLAYED", displayed);
        bundle.putString("com.fortumo.android.key.PENDING", pendingEvent);
        bundle.putInt("com.fortumo.android.key.STATE", state);
        bundle.putInt("com.fortumo.android.key.ICON", iconRes);
        bundle.putString("com.fortumo.android.key.FOOTER_TEXT", footerText);
        bundle.putString("com.fortumo.android.key.FOOTER_URL", footerUrl);
        bundle.putString("com.fortumo.android.key.FOOTER_HTML", footerHtml);

        // PARAMS is omitted when null, and the constructor then starts from an empty map.
        if (params != null) {
            bundle.putSerializable("com.fortumo.android.key.PARAMS", params);
        }

        if (actions != null) {
            int index = 0;
            // Actions are stored as ACTION_0, ACTION_1 and so on in map iteration order, each
            // through toBundle; the constructor keys them by name again, so the order does not
            // matter.
            for (Map.Entry<String, Action> actionEntry : ((Set<Map.Entry>) actions.entrySet())) {
                bundle.putBundle("com.fortumo.android.key.ACTION_" + (index++), actionEntry.getValue().toBundle());
            }
        }
        // The count equals the number of ACTION_ entries written, 0 when there are none.
        bundle.putInt("com.fortumo.android.key.ACTION_COUNT", actions != null ? actions.size() : 0);

        return bundle;
    }

    /**
     * Adds a divider, a help link, an optional terms link and a powered-by logo with text below
     * the view whose id is alignTo. Its ids 101, 11, 1014 and 1013 are fixed, so a layout must get
     * the footer only once and must not use those ids itself.
     */
    private void addFooter(Context context, DialogFactory factory, RelativeLayout parent, int alignTo) {
        // divider
        ImageView footerDivider = new ImageView(context);
        // The divider is 1 pixel high and spans the parent's width.
        RelativeLayout.LayoutParams footerLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        footerLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        footerLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        footerLayout.addRule(RelativeLayout.BELOW, alignTo);
        footerLayout.topMargin = ResourceManager.dpToPx(context, 20);
        footerDivider.setId(101); // footer
        footerDivider.setImageDrawable(new ColorDrawable(0xff4d4d4d));
        footerDivider.setLayoutParams(footerLayout);

        parent.addView(footerDivider);
        // help button
        Button helpButton = factory.createLinkButton();
        RelativeLayout.LayoutParams helpLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        helpLayout.addRule(RelativeLayout.BELOW, 101);
        helpLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        helpLayout.topMargin = ResourceManager.dpToPx(context, 10);
        helpButton.setId(11);
        helpButton.setText(ResourceManager.getString(context, "cc_help"));
        helpButton.setOnClickListener(helpClickListener);
        helpButton.setLayoutParams(helpLayout);
        parent.addView(helpButton);
        // terms and conditions
        if (footerUrl != null) {
            Button linkButton = factory.createLinkButton();
            helpLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            helpLayout.addRule(RelativeLayout.BELOW, 101);
            helpLayout.addRule(RelativeLayout.RIGHT_OF, 11);
            helpLayout.topMargin = ResourceManager.dpToPx(context, 10);
            linkButton.setId(1014);
            linkButton.setText(footerText != null ? footerText : footerUrl);
            linkButton.setOnClickListener(helpClickListener);
            linkButton.setLayoutParams(helpLayout);
            parent.addView(linkButton);
        }

        // powered-by logo
        RelativeLayout.LayoutParams
        paypowerLayout = new RelativeLayout.LayoutParams(ResourceManager.dpToPx(context, 60), ResourceManager.dpToPx(context, 16));
        paypowerLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paypowerLayout.addRule(RelativeLayout.BELOW, 101);
        paypowerLayout.topMargin = ResourceManager.dpToPx(context, 12);
        paypowerLayout.rightMargin = ResourceManager.dpToPx(context, 6);
        ImageView paypowerImage = new ImageView(context);
        paypowerImage.setLayoutParams(paypowerLayout);
        paypowerImage.setScaleType(ImageView.ScaleType.FIT_END);
        paypowerImage.setImageDrawable(ResourceManager.getDrawable(context, "powered"));
        paypowerImage.setId(1013);
        parent.addView(paypowerImage);
        TextView paypowerText = factory.createLinkTextView();
        RelativeLayout.LayoutParams paypowerTextLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paypowerTextLayout.setMargins(0, 0, ResourceManager.dpToPx(context, 5), 0);
        paypowerTextLayout.addRule(RelativeLayout.LEFT_OF, 1013);
        paypowerTextLayout.addRule(RelativeLayout.ALIGN_TOP, 1013);
        paypowerText.setLayoutParams(paypowerTextLayout);
        paypowerText.setText(ResourceManager.getString(context, "cc_powered_by"));
        parent.addView(paypowerText);
    }

    /**
     * Logs only when the step differs from the last one logged: preparing login twice logs once,
     * while login, then forgot, then login logs three times.
     */
    private void trackStep(String step) {
        if (displayed == null || (!displayed.equals(step))) {
            displayed = step;
            Statistics.logEvent(step);
        }
    }

    /**
     * Logs an event with view set to dialogName, a view mode for states 1 to 7, and the failing
     * field names when given. Example: state 3 gives view mode password_forgot.
     */
    private void trackView(String event, String errorParams) {
        Map params = new HashMap();
        String view = "main";
        // State 0, or any value beyond the table, adds no view mode.
        if (state > 0 && (state < VIEW_NAMES.length)) {
            view = VIEW_NAMES[state];
            params.put("view mode", view);
        }
        params.put("view", dialogName);
        if (errorParams != null) {
            params.put("fields", errorParams);
        }
        Statistics.logEventWithParams(event, params);
    }

    /**
     * A pending submission counts as succeeded here: each pending name maps to its success event,
     * and pendingEvent is cleared so a later show logs nothing.
     */
    @Override
    public final void onShow() {
        String event = null;
        if (pendingEvent != null) {
            if (pendingEvent.equals("Payment cvv displayed")) {
                event = "Payment cvv successful";
            } else if (pendingEvent.equals("Create new Account displayed")) {
                event = "New account created";
            } else if (pendingEvent.equals("Forgot view displayed")) {
                event = "Forgot successful";
            } else if (pendingEvent.equals("Payment confirmation displayed")) {
                event = "Payment confirmation accepted";
            } else if (pendingEvent.equals("Login view displayed")) {
                event = "Login successful";
            } else if (pendingEvent.equals("Add card displayed")) {
                event = "Add card completed";
            }
            pendingEvent = null;
        }

        if (event != null) {
            Statistics.logEventWithParams(event, new HashMap());
        }
    }

    /**
     * Failure counterpart of onShow, adding the reason when non-null. Example: pending "Login view
     * displayed" with a reason gives "Login failed" with that reason, and pendingEvent is cleared.
     */
    @Override
    public final void onResult(String reason) {
        String event = null;
        if (pendingEvent != null) {
            if (pendingEvent.equals("Payment cvv displayed")) {
                event = "Payment cvv failed";
            } else if (pendingEvent.equals("Create new Account displayed")) {
                event = "New account failed";
            } else if (pendingEvent.equals("Forgot view displayed")) {
                event = "Forgot failed";
            } else if (pendingEvent.equals("Payment confirmation displayed")) {
                event = "Payment confirmation declined";
            } else if (pendingEvent.equals("Login view displayed")) {
                event = "Login failed";
            } else if (pendingEvent.equals("Add card displayed")) {
                event = "Add card declined";
            }
            pendingEvent = null;
        }
        if (event != null) {
            Map params = new HashMap();
            if (reason != null) {
                params.put("reason", reason);
            }
            Statistics.logEventWithParams(event, params);
        }
    }

    /**
     * Expects a month and a two-digit year separated by "/"; the month must be 1 to 12 and the
     * month and year, with 2000 added to the year, must not be before the current month. A null
     * view passes.
     */
    static private boolean validateExpiry(TextView expiryText, boolean focus) {
        if (expiryText != null) {
            String text = expiryText.getText().toString();
            int month = 0;
            int year = 0;
            Calendar current = Calendar.getInstance();
            String[] dateParts = text.split("/");

            // Any other part count leaves month at 0, and a non-numeric part sets -1, so both fail
            // the month check. Example: "0725" has one part and gets the format error.
            if (dateParts.length == 2) {
                try {
                    month = Integer.parseInt(dateParts[0].trim());
                    year = Integer.parseInt(dateParts[1].trim());
                } catch (NumberFormatException e) {
                    month = -1;
                }
            }
            if (month <= 0 || month > 12) {
                expiryText.setError(ResourceManager.getString(expiryText.getContext(), "cc_error_expires_length"));
                if (focus) {
                    expiryText.requestFocus();
                }
                return false;
            } else if ((year + 2000) < current.get(Calendar.YEAR) || ((year + 2000) == current.get(Calendar.YEAR) && month < current.get(Calendar.MONTH) + 1)) {
                expiryText.setError(ResourceManager.getString(expiryText.getContext(), "cc_error_expires_past"));
                if (focus) {
                    expiryText.requestFocus();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts exactly 15 characters starting with 34 or 37; null gives false.
     */
    static boolean isAmexNumber(final String cardNumber) {
        return cardNumber != null && cardNumber.length() == 15 && (cardNumber.startsWith("34") || cardNumber.startsWith("37"));
    }

    /**
     * Strips spaces, then accepts 16 characters or what isAmexNumber accepts. Example: 15
     * characters starting 37 pass, 15 starting 41 fail with the length error. A null view passes.
     */
    static private boolean validateCardNumber(TextView cardNumberText, boolean focus) {
        if (cardNumberText != null) {
            String cardNumber = cardNumberText.getText().toString().replace(" ", "");
            if (cardNumber.length() != 16 && !isAmexNumber(cardNumber)) {
                cardNumberText.setError(ResourceManager.getString(cardNumberText.getContext(), "cc_error_card_length"));
                if (focus) {
                    cardNumberText.requestFocus();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts 3 or 4 characters; an empty field fails. A null view passes.
     */
    static private boolean validateCvv(TextView cvvText, boolean focus) {
        if (cvvText != null) {
            String cvv = cvvText.getText().toString();
            if (cvv.length() != 3 && cvv.length() != 4) {
                cvvText.setError(ResourceManager.getString(cvvText.getContext(), "cc_error_cvv_length"));
                if (focus) {
                    cvvText.requestFocus();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * matches() requires the whole text to fit the pattern; a null pattern accepts anything, and
     * the view must be non-null whenever a pattern is given.
     */
    static private boolean validatePattern(TextView textView, Pattern pattern, boolean focus) {
        if (pattern != null && !pattern.matcher(textView.getText().toString()).matches()) {
            textView.setError(ResourceManager.getString(textView.getContext(), "cc_error_regex_format"));
            if (focus) {
                textView.requestFocus();
            }
            return false;
        }
        return true;
    }
}
