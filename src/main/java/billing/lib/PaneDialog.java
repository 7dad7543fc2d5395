/*
 * Builds a scrollable form dialog from an ordered list of panes, collects what the user enters,
 * and can rebuild itself from a Bundle. Callers assemble it through Builder. createDialog then
 * lays out each pane's view under a root layout whose id is kept in layoutId, and prepareDialog
 * wires up the submit and cancel buttons. On submit every pane validates against that root view
 * before the positive callback fires. getParams reads each pane's value and stores the remembered
 * ones in shared preferences, which panes read back through readUserInput to prefill themselves.
 * getArguments and the Bundle constructor form a round trip for the pane list and the texts.
 */
package billing.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public final class PaneDialog extends BaseDialog {

    /**
     * Shared by every dialog and pane in the process. Each nextId call returns the current value
     * and then advances it, so the ids handed out are 100, 101, 102 and so on.
     */
    private static int idCounter = 100;

    /**
     * -1 means no custom icon, and createDialog then falls back to the "cart" drawable.
     * setIconId writes this field.
     */
    private int iconId = -1;
    /**
     * The dialog last built by createDialog or adopted by prepareDialog, and null until then.
     * getParams, getArguments and the submit handler look up pane views through it.
     */
    private Dialog dialog = null;
    /**
     * Id of the root LinearLayout that holds the pane views, reassigned on every createDialog.
     * Each pane's own ids are looked up beneath this view.
     */
    private int layoutId;
    private String headerText;
    /**
     * Panes are shown top to bottom in list order. The index in this list is also the suffix on
     * each pane's keys in the saved Bundle.
     */
    protected final ArrayList<Pane> panes = new ArrayList<Pane>();
    /**
     * Null makes createDialog use the "ok" string resource instead; a null cancelText likewise
     * falls back to "cancel".
     */
    protected String submitText;
    protected String cancelText;
    /**
     * When set, the first pane's view is placed in a row beside an icon.
     */
    protected boolean showIcon;

    /**
     * One choice for a choice pane. For RadioPane, label is the text set on the button and value
     * is what readValue returns.
     */
    public final static class Option {
        public final String label;
        public final String value;

        public Option(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    /**
     * Each add call appends one pane, so panes appear in call order. build returns the same
     * instance the builder has been filling, so calls made after build still change that dialog.
     */
    public static final class Builder {
        private PaneDialog dialog;

        public Builder() {
            dialog = new PaneDialog();
        }

        public Builder addText(String label) {
            dialog.panes.add(new MessagePane(label));
            return this;
        }

        public Builder addTextInput(String label, String param, String value, String pattern,
                                    String errorLabel, int type, final boolean remember, boolean oneRow) {
            TextPane p = new TextPane(label, param, value, pattern, errorLabel, type, remember);
            p.setOneRow(oneRow);
            dialog.panes.add(p);
            return this;
        }

        public Builder addCheckbox(String label, String param, boolean checked, int expectedValue,
                                   String errorLabel, boolean remember) {
            dialog.panes.add(new CheckboxPane(label, param, checked, expectedValue, errorLabel, remember));
            return this;
        }

        public Builder addRadioGroup(String param, Option[] options, int selected, int expected,
                                     String errorLabel, boolean remember) {
            dialog.panes.add(new RadioPane(param, options, selected, expected, errorLabel, remember));
            return this;
        }

        public Builder addSpinner(String param, Option[] options, int selected, int expected,
                                  String errorLabel, boolean remember) {
            dialog.panes.add(new SpinnerPane(param, options, selected, expected, errorLabel, remember));
            return this;
        }

        /**
         * The link pane gets this dialog as its delegate, the same link the Bundle constructor
         * restores for type 5.
         */
        public Builder addLink(String text) {
            LinkPane p = new LinkPane(text);
            p.setDelegate(dialog);
            dialog.panes.add(p);
            return this;
        }

        public Builder setSubmitText(String submitText) {
            dialog.submitText = submitText;
            return this;
        }

        public Builder setCancelText(String cancelText) {
            dialog.cancelText = cancelText;
            return this;
        }

        public Builder setShowIcon() {
            dialog.showIcon = true;
            return this;
        }

        public PaneDialog build() {
            return dialog;
        }
    }

    /**
     * Used by builder
     */
    protected PaneDialog() {
    }

    /**
     * Restores the dialog from a bundle.
     *
     * @param source a bundle with structure
     */
    public PaneDialog(Bundle source) {
        // read header and buttons
        submitText = source.getString("com.fortumo.android.key.SUBMIT_TEXT_KEY");
        cancelText = source.getString("com.fortumo.android.key.CANCLE_TEXT_KEY");
        headerText = source.getString("com.fortumo.android.key.HEADER_TEXT_KEY");
        // A missing icon id reads as -1, the no-custom-icon value, and a missing flag leaves the
        // icon hidden.
        iconId = source.getInt("com.fortumo.android.key.ICON_ID_KEY", -1);
        showIcon = source.getBoolean("com.fortumo.android.key.SHOW_ICON_KEY", false);
        // read panes
        int count = source.getInt("com.fortumo.android.key.PANE_COUNT");
        // The count comes from the key getArguments writes. A missing count reads as 0, which
        // restores a dialog with no panes.
        for (int i = 0; i < count; i++) {
            Pane p = null;
            String typeKey = "com.fortumo.android.key.PANE_TYPE" + String.valueOf(i);
            int type = source.getInt(typeKey, 0);
            String paneKey = "com.fortumo.android.bundle.PANE" + String.valueOf(i);
            Bundle bundle = source.getBundle(paneKey);
            // These codes must match the ones getArguments writes: 1 TextPane, 2 MessagePane, 3
            // CheckboxPane, 4 RadioPane, 5 LinkPane, 6 SpinnerPane. Any other code, including the
            // 0 written for a pane type not listed, leaves p null. That entry is dropped, and the
            // panes after it move down one index.
            switch (type) {
                case 1:
                    p = new TextPane(bundle);
                    break;
                case 2:
                    p = new MessagePane(bundle);
                    break;
                case 3:
                    p = new CheckboxPane(bundle);
                    break;
                case 4:
                    p = new RadioPane(bundle);
                    break;
                case 5:
                    LinkPane link = new LinkPane(bundle);
                    link.setDelegate(this);
                    p = link;
                    break;
                case 6:
                    p = new SpinnerPane(bundle);
                    break;
            }
            if (p != null) {
                panes.add(p);
            }
        }
    }

    /**
     * Returns the value getParams last stored under this parameter name, or null. If the name is
     * msisdn in any letter case and nothing non-empty is stored, it asks
     * PaymentResponseParser.getPhoneNumber for the value instead.
     */
    protected static String readUserInput(Context ctx, String param) {
        SharedPreferences sp = ctx.getSharedPreferences("com.fortumo.android.PREFS_USER_INPUTS",
                Context.MODE_PRIVATE);
        String userInput = sp.getString(param, null);
        if (TextUtils.isEmpty(userInput) && "msisdn".equalsIgnoreCase(param)) {
            userInput = PaymentResponseParser.getPhoneNumber(ctx);
        }
        return userInput;
    }

    @Override
    public Bundle getArguments() {
        // save state of panes
        View v = null;
        // With a live dialog whose root layout can be found, each pane saves what is currently on
        // screen. Otherwise each pane serialises only its stored fields, for example when
        // createDialog has not run yet.
        if (dialog != null) {
            v = dialog.findViewById(layoutId);
        }
        Bundle bundle = new Bundle();
        bundle.putString("com.fortumo.android.key.ATYPE", "DCB");
        bundle.putInt("com.fortumo.android.key.PANE_COUNT", panes.size());
        bundle.putString("com.fortumo.android.key.SUBMIT_TEXT_KEY", submitText);
        bundle.putString("com.fortumo.android.key.CANCLE_TEXT_KEY", cancelText);
        bundle.putString("com.fortumo.android.key.HEADER_TEXT_KEY", headerText);
        bundle.putBoolean("com.fortumo.android.key.SHOW_ICON_KEY", showIcon);
        bundle.putInt("com.fortumo.android.key.ICON_ID_KEY", iconId);

        for (int i = 0; i < panes.size(); i++) {
            Pane p = panes.get(i);
            // save pane type
            String typeKey = "com.fortumo.android.key.PANE_TYPE" + String.valueOf(i);
            // Zero marks a pane type not listed here, and the Bundle constructor skips it on
            // restore. The first matching instanceof test wins, so the order of these tests
            // decides the code.
            int type = 0;
            if (p instanceof MessagePane) {
                type = 2;
            } else if (p instanceof TextPane) {
                type = 1;
            } else if (p instanceof CheckboxPane) {
                type = 3;
            } else if (p instanceof RadioPane) {
                type = 4;
            } else if (p instanceof LinkPane) {
                type = 5;
            } else if (p instanceof SpinnerPane) {
                type = 6;
            }
            bundle.putInt(typeKey, type);
            // save pane content
            final Bundle paneBundle;
            if (v != null) {
                paneBundle = p.saveStateFrom(v);
            } else {
                paneBundle = p.toBundle();
            }
            String paneKey = "com.fortumo.android.bundle.PANE" + String.valueOf(i);
            bundle.putBundle(paneKey, paneBundle);
        }
        return bundle;
    }

    @Override
    public Dialog createDialog(Context ctx, DialogFactory factory) {
        String submit = submitText == null
                ? ResourceManager.getString(ctx, "ok") : submitText;

        String cancel = cancelText == null
                ? ResourceManager.getString(ctx, "cancel") : cancelText;

        // Three button label slots with the middle one left null. createMessageDialog receives
        // them as they are.
        String[] buttons = new String[]{submit, null, cancel};

        // generate layout
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);

        // Keeps the content at least 280 dp wide, converted to pixels for this device.
        root.setMinimumWidth(ResourceManager.dpToPx(ctx, 280));

        // A fresh id on each call, so pane lookups after a rebuild find this new root and not an
        // older one.
        layoutId = nextId();
        root.setId(layoutId);

        for (int i = 0; i < panes.size(); i++) {
            Pane p = panes.get(i);
            // A pane may return null, in which case it adds nothing to the layout.
            View view = p.createView(ctx, factory);
            if (view != null) {
                // Only index 0 gets the icon. If the first pane returns no view, no icon is shown,
                // even when later panes have views.
                if (showIcon && i == 0) {
                    LinearLayout l = new LinearLayout(ctx);
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    l.setLayoutParams(layoutParams);
                    ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The pane view gets 24 dp side margins inside the row, beside the icon.
                    params.leftMargin = ResourceManager.dpToPx(ctx, 24);
                    params.rightMargin = ResourceManager.dpToPx(ctx, 24);
                    view.setLayoutParams(params);
                    l.setOrientation(LinearLayout.HORIZONTAL);
                    ImageView wallet = new ImageView(ctx);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    int ICON_MARGIN = 12;
                    lp.leftMargin = ResourceManager.dpToPx(ctx, ICON_MARGIN);
                    lp.bottomMargin = ResourceManager.dpToPx(ctx, ICON_MARGIN);
                    wallet.setLayoutParams(lp);
                    if (iconId == -1) {
                        wallet.setImageDrawable(ResourceManager.getDrawable(ctx, "cart"));
                    } else {
                        wallet.setImageDrawable(ctx.getResources().getDrawable(iconId));
                    }
                    l.addView(wallet);
                    l.addView(view);
                    root.addView(l);
                } else {
                    root.addView(view);
                }
            }
        }
        // The ScrollView lets a long form scroll. The dialog stored here is the one getParams and
        // the submit handler later search for layoutId.
        ScrollView scrollview = new ScrollView(ctx);
        scrollview.addView(root);
        dialog = factory.createMessageDialog(headerText, buttons, scrollview);
        return dialog;
    }

    @Override
    public Map getParams() {
        Map<String, String> result = new HashMap<String, String>();
        // Returns an empty map before any dialog exists or when its root layout cannot be found,
        // so callers get a non-null map on every path.
        if (dialog == null) {
            return result;
        }
        View view = dialog.findViewById(layoutId);
        if (view == null) {
            return result;
        }
        if (dialog != null) {
            final Context context = dialog.getContext();
            SharedPreferences sp = context.getSharedPreferences("com.fortumo.android.PREFS_USER_INPUTS",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // A pane is reported only when both its param name and its read value are non-empty.
            // Remembered values go to the same preferences file that readUserInput reads, so the
            // next dialog prefills them. If two panes share a param name, the later pane's value
            // replaces the earlier one in the map.
            for (Pane pane : panes) {
                String param = pane.getParamName();
                String value = pane.readValue(view);
                if (!TextUtils.isEmpty(param) && !TextUtils.isEmpty(value)) {
                    if (pane.isRemembered()) {
                        editor.putString(param, value);
                    }
                    result.put(param, value);
                }
            }
            // The collected edits are written once, after the loop.
            PrefsUtil.applyOrCommit(editor);
        }
        return result;
    }

    /**
     * Hands out the next id from the shared counter. RadioPane and TextPane also take their view
     * ids from here.
     */
    protected static int nextId() {
        return idCounter++;
    }

    @Override
    public void prepareDialog(final Context ctx, final Dialog dialog, DialogFactory factory) {
        // When given a dialog this object did not create, a fresh dialog is built. Its view with
        // id 9 is then moved into the given dialog, which this object uses from then on. The
        // parent's children are removed first because a view that still has a parent cannot be
        // set as another window's content.
        if (dialog != this.dialog) {
            // recreate dialog to reflect new panes content
            View replacement = this.createDialog(ctx, factory)
                    .findViewById(9);
            ViewGroup parent = (ViewGroup) replacement.getParent();
            parent.removeAllViews();
            dialog.setContentView(replacement);
            this.dialog = dialog;
        }
        // The submit button is taken to be the view with id 4. If there is none, the dialog is
        // shown first so that its window views exist. A depth-first search from the decor view
        // then takes the first Button whose text equals the "ok" string resource, ignoring case.
        // Button children are not descended into; only other views are pushed.
        Button submit = (Button) dialog.findViewById(4);
        if (submit == null) {
            dialog.show();
            if (submit == null) {
                String okLabel = ResourceManager.getString(ctx, "ok");
                Button result = null;
                Stack<View> queue = new Stack<View>();
                View decor = dialog.getWindow()
                        .getDecorView();
                queue.push(decor);
                while (!queue.isEmpty()) {
                    View v = queue.pop();
                    if (v instanceof ViewGroup) {
                        ViewGroup group = (ViewGroup) v;
                        for (int i = 0; i < group.getChildCount(); i++) {
                            View child = group.getChildAt(i);
                            if (child instanceof Button) {
                                Button b = (Button) child;
                                if (okLabel.equalsIgnoreCase(b.getText()
                                        .toString())) {
                                    result = b;
                                    // Clearing the stack ends the outer loop once the break leaves
                                    // the inner loop.
                                    queue.clear();
                                    break;
                                }
                            } else {
                                queue.push(child);
                            }
                        }
                    }
                }
                submit = result;
            }
        }
        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedView) {
                boolean valid = true;
                if (PaneDialog.this.dialog != null) {
                    View view = PaneDialog.this.dialog.findViewById(layoutId);
                    if (view != null) {
                        for (Pane p : panes) {
                            // Every pane is validated even after one fails, because paneValid is
                            // computed before the && runs. This way all panes show their errors at
                            // once.
                            boolean paneValid = p.validate(view);
                            valid = valid && paneValid;
                        }
                    }
                }
                // The positive callback runs only when every pane is valid. It receives this
                // object's dialog. The dialog is not dismissed here.
                if (valid && clickListener != null) {
                    clickListener.onClick(PaneDialog.this.dialog, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
        // The cancel button, if present as id 5, cancels the dialog, which runs the cancel
        // listener set below.
        Button cancel = (Button) dialog.findViewById(5);
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedView) {
                    dialog.cancel();
                }
            });
        }
        // Set on the dialog passed in. cancelListener is read only when a cancel happens, so it
        // may be assigned after this call.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                if (cancelListener != null) {
                    cancelListener.onCancel(dialogInterface);
                }
            }
        });
    }

    @Override
    public void setIconId(int iconId) {
        this.iconId = iconId;
    }
}
