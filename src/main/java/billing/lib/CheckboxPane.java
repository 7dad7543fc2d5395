/*
 * A form pane that shows a check box with an HTML label and an optional hidden error line. At view
 * creation it applies any remembered value and gives its views fresh ids from PaneDialog.nextId.
 * readValue, validate and saveStateFrom use those ids to find the views inside whatever view they
 * are given. toBundle and the Bundle constructor carry all six settings across a round trip.
 */
package billing.lib;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A check box with an HTML label. Its value is "1" when checked and "0" when not; it can require
 * one of them.
 */
public final class CheckboxPane extends Pane {

    private String label;
    private String param;
    private boolean checked;
    /**
     * 1 means the box must be checked, 0 that it must not be; -1 accepts either.
     */
    private int expectedValue;
    private String errorLabel;
    private boolean remember;
    /**
     * -1 until createView runs; findViewById returns null for -1 (View.NO_ID), so readValue then
     * gives null and validate passes.
     */
    private int boxId = -1;
    private int errorViewId = -1;

    protected CheckboxPane(String label, String param, boolean checked, int expectedValue,
                           String errorLabel, boolean remember) {
        super();
        this.label = label;
        this.param = param;
        this.checked = checked;
        this.expectedValue = expectedValue;
        this.errorLabel = errorLabel;
        this.remember = remember;
    }

    protected CheckboxPane(Bundle bundle) {
        this.label = bundle.getString("com.fortumo.android.key.LABEL");
        this.param = bundle.getString("com.fortumo.android.key.PARAM");
        this.checked = bundle.getBoolean("com.fortumo.android.key.CHECKED");
        // A missing key gives -1, so the box accepts either state. A missing checked flag gives
        // false.
        this.expectedValue = bundle.getInt("com.fortumo.android.key.EXPECTED", -1);
        this.errorLabel = bundle.getString("com.fortumo.android.key.ERROR_LABEL");
        this.remember = bundle.getBoolean("com.fortumo.android.key.REMEMBER");
    }

    /**
     * A stored "1" checks the box and any other non-empty stored value unchecks it, even over a
     * checked state from the bundle. Each call takes new ids, so the pane then only finds the
     * views made by its latest call.
     */
    public View createView(Context ctx, DialogFactory factory) {
        // A remembered value replaces the given state.
        String storedValue = PaneDialog.readUserInput(ctx, param);
        if (!TextUtils.isEmpty(storedValue)) {
            this.checked = "1".equals(storedValue);
        }
        LinearLayout result = new LinearLayout(ctx);
        result.setOrientation(LinearLayout.VERTICAL);
        CheckBox box = factory.createCheckBox();
        box.setText(label != null ? Html.fromHtml(label) : null);
        this.boxId = PaneDialog.nextId();
        box.setId(this.boxId);
        box.setChecked(this.checked);
        result.addView(box);
        // Without an error label no error view exists, and validate then passes whatever
        // expectedValue says.
        if (errorLabel != null) {
            TextView errorView = new TextView(ctx);
            errorView.setTextColor(Color.RED);
            errorView.setText(errorLabel);
            this.errorViewId = PaneDialog.nextId();
            errorView.setId(this.errorViewId);
            errorView.setVisibility(View.GONE);
            result.addView(errorView);
        }
        return result;
    }

    public String getParamName() {
        return param;
    }

    public String readValue(View view) {
        CheckBox box = (CheckBox) view.findViewById(boxId);
        if (box == null) {
            return null;
        }
        return box.isChecked() ? "1" : "0";
    }

    /**
     * Copies the person's current choice into the state before bundling; if the box is not found,
     * the earlier state is kept.
     */
    public Bundle saveStateFrom(View from) {
        CheckBox box = (CheckBox) from.findViewById(boxId);
        if (box != null) {
            this.checked = box.isChecked();
        }
        return toBundle();
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("com.fortumo.android.key.LABEL", this.label);
        bundle.putString("com.fortumo.android.key.PARAM", this.param);
        bundle.putBoolean("com.fortumo.android.key.CHECKED", this.checked);
        bundle.putInt("com.fortumo.android.key.EXPECTED", this.expectedValue);
        bundle.putString("com.fortumo.android.key.ERROR_LABEL", this.errorLabel);
        bundle.putBoolean("com.fortumo.android.key.REMEMBER", this.remember);
        return bundle;
    }

    /**
     * Fails, showing the error, when an expected value is set and the box differs from it.
     */
    public boolean validate(View view) {
        CheckBox box = (CheckBox) view.findViewById(boxId);
        TextView errorView = (TextView) view.findViewById(errorViewId);
        if (errorView == null || box == null || this.expectedValue == -1) {
            return true;
        }
        // Example: with expected 1 and the box unchecked, 0 != 1, so the error shows and false is
        // returned.
        if ((box.isChecked() ? 1 : 0) != this.expectedValue) {
            errorView.setVisibility(View.VISIBLE);
            return false;
        }
        errorView.setVisibility(View.GONE);
        return true;
    }

    public boolean isRemembered() {
        return remember;
    }
}
