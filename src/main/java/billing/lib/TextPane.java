/*
 * A dialog pane with a labelled text field whose entry is reported under a parameter name and
 * checked against a regular expression. createView prefills the field from remembered input. It
 * builds either a stacked label, field and error text, or a single row where the label sits over
 * the field and shows only while the field is empty. The ids it assigns are kept in inputId and
 * errorViewId, which readValue, validate and saveStateFrom use to find the field again. State
 * round-trips through toBundle and the Bundle constructor.
 */
package billing.lib;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class TextPane extends Pane {

    private boolean remember;

    private String label;
    private String param;
    /**
     * Initial text. createView replaces it with a remembered value, and saveStateFrom replaces it
     * with the field's current text.
     */
    private String value;
    /**
     * Regular expression that the whole entry must match in validate. Null or empty skips the
     * check.
     */
    private String pattern;
    private String errorLabel;
    private int inputType;
    private int inputId;
    private int errorViewId;
    /**
     * Chooses the single-row layout. It is set through setOneRow after construction and restored
     * from the Bundle.
     */
    private boolean oneRow;

    protected TextPane(String label, String param, String value, String pattern,
                       String errorLabel, int inputType, boolean remember) {
        super();
        this.label = label;
        this.param = param;
        this.value = value;
        this.pattern = pattern;
        this.errorLabel = errorLabel;
        this.inputType = inputType;
        this.remember = remember;
    }

    protected TextPane(Bundle bundle) {
        this.label = bundle.getString("com.fortumo.android.key.LABEL");
        this.param = bundle.getString("com.fortumo.android.key.PARAM");
        this.value = bundle.getString("com.fortumo.android.key.VALUE");
        // The error label and pattern keys must be spelled exactly as in toBundle, or they restore
        // as null.
        this.errorLabel = bundle.getString("con.fortumo.android.key.ERROR_LABEL");
        this.pattern = bundle.getString("con.fortumo.android.key.PATTERN");
        this.inputType = bundle.getInt("com.fortumo.android.key.TYPE", 0);
        // With no saved flag, remember keeps the field's initial false.
        this.remember = bundle.getBoolean("com.fortumo.android.key.REMEMBER", this.remember);
        this.oneRow = bundle.getBoolean("com.fortumo.android.key.ONE_ROW", false);
    }

    public View createView(Context ctx, DialogFactory factory) {
        // A non-empty remembered value wins over the value passed in or restored.
        String storedValue = PaneDialog.readUserInput(ctx, param);
        if (!TextUtils.isEmpty(storedValue)) {
            this.value = storedValue;
        }
        View result;
        final TextView tv = new TextView(ctx);
        ResourceManager.dpToPx(ctx, 12);
        tv.setLayoutParams(new ViewGroup.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setText(label);
        tv.setTextSize(15);
        tv.setPadding(0, 0, 0, ResourceManager.dpToPx(ctx, 6));
        EditText et = factory.createEditTextField();
        et.setLayoutParams(new ViewGroup.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // New ids on every call, so only the latest view can be found by readValue, validate and
        // saveStateFrom.
        inputId = PaneDialog.nextId();
        et.setId(inputId);
        et.setText(value);
        et.setTextSize(15);
        et.setTextColor(Color.WHITE);
        et.setInputType(inputType);
        final TextView errorView = new TextView(ctx);
        errorView.setTextColor(Color.RED);
        errorView.setText(errorLabel);
        errorViewId = PaneDialog.nextId();
        errorView.setId(errorViewId);
        errorView.setVisibility(View.GONE);

        // The label is added to the FrameLayout after the field, so it is drawn over it and acts
        // as a placeholder. The error view is not attached in this layout.
        if (oneRow) {
            tv.setPadding(ResourceManager.dpToPx(ctx, 12),
                    ResourceManager.dpToPx(ctx, 8),
                    ResourceManager.dpToPx(ctx, 12),
                    ResourceManager.dpToPx(ctx, 8));
            tv.setTextColor(0x99FFFFFF);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable e) {
                    if (e.length() == 0) {
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        tv.setVisibility(View.INVISIBLE);
                    }
                }
            };
            et.addTextChangedListener(watcher);
            // Called once by hand so the label's visibility matches any prefilled text before the
            // user types; for example, a remembered value hides the label at once.
            watcher.afterTextChanged(et.getText());
            result = new FrameLayout(ctx);
            ((FrameLayout) result).setPadding(0, ResourceManager.dpToPx(ctx, 8), 0, ResourceManager.dpToPx(ctx, 8));
            ((FrameLayout) result).addView(et);
            ((FrameLayout) result).addView(tv);
        } else {
            et.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable e) {
                    // Any edit hides the error text that a failed validate showed.
                    errorView.setVisibility(View.GONE);
                }
            });
            result = new LinearLayout(ctx);
            ((LinearLayout) result).setOrientation(LinearLayout.VERTICAL);
            ((LinearLayout) result).addView(tv);
            ((LinearLayout) result).addView(et);
            // Without an error label the error view stays detached, so validate falls back to
            // setError on the field.
            if (errorLabel != null) {
                ((LinearLayout) result).addView(errorView);
            }
        }
        return result;
    }

    public String getParamName() {
        return param;
    }

    /**
     * Returns the current text, which may be empty. PaneDialog.getParams skips empty values.
     */
    public String readValue(View view) {
        EditText et = (EditText) view.findViewById(inputId);
        String result = et.getText()
                .toString();
        return result;
    }

    public Bundle saveStateFrom(View view) {
        EditText et = (EditText) view.findViewById(inputId);
        if (et != null) {
            this.value = et.getText()
                    .toString();
        }
        return this.toBundle();
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("com.fortumo.android.key.LABEL", this.label);
        bundle.putString("com.fortumo.android.key.PARAM", this.param);
        bundle.putString("com.fortumo.android.key.VALUE", this.value);
        bundle.putString("con.fortumo.android.key.ERROR_LABEL", this.errorLabel);
        bundle.putString("con.fortumo.android.key.PATTERN", this.pattern);
        bundle.putInt("com.fortumo.android.key.TYPE", this.inputType);
        bundle.putBoolean("com.fortumo.android.key.REMEMBER", this.remember);
        bundle.putBoolean("com.fortumo.android.key.ONE_ROW", this.oneRow);
        return bundle;
    }

    public boolean validate(View view) {
        EditText et = (EditText) view.findViewById(inputId);
        TextView errorView = (TextView) view.findViewById(errorViewId);
        if ((et != null) && !TextUtils.isEmpty(pattern)) {
            String value = et.getText().toString();
            // String.matches requires the whole text to match. Example: the pattern \d{5} rejects
            // 1234 and accepts 12345.
            if (!value.matches(pattern)) {
                // When the error view is not attached (one-row layout or no error label), the
                // message is shown with setError on the field instead.
                if (errorView == null) {
                    et.setError(errorLabel);
                } else {
                    errorView.setVisibility(View.VISIBLE);
                }
                return false;
            } else {
                // A passing entry clears any setError message. The separate error view is hidden
                // by the text watcher when the text changes.
                et.setError(null);
            }
        }
        return true;
    }

    public boolean isRemembered() {
        return remember;
    }

    public void setOneRow(boolean oneRow) {
        this.oneRow = oneRow;
    }
}
