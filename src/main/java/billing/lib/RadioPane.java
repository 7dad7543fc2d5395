/*
 * A dialog pane that shows a set of options as radio buttons and reports the chosen option's value
 * under a parameter name. createView prefills the choice from remembered input and takes view ids
 * from PaneDialog.nextId, keeping them in groupId, optionIds and errorViewId. readValue, validate
 * and saveStateFrom find the views again by those ids, so they need a view from the latest
 * createView. State round-trips through toBundle and the Bundle constructor.
 */
package billing.lib;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public final class RadioPane extends Pane {

    private String param;
    private PaneDialog.Option[] options;
    private int selectedIndex;
    private int expectedIndex;
    /**
     * -1 until createView assigns real ids.
     */
    private int groupId = -1;
    private int errorViewId = -1;
    private String errorLabel;
    private boolean remember;
    /**
     * Parallel to options: optionIds[i] is the view id given to the button for options[i]. It is
     * used to map the checked id back to an index.
     */
    private int[] optionIds;

    protected RadioPane(String param, PaneDialog.Option[] options, int selectedIndex,
                        int expectedIndex, String errorLabel, boolean remember) {
        super();
        this.param = param;
        this.options = options;
        this.selectedIndex = selectedIndex;
        this.expectedIndex = expectedIndex;
        this.errorLabel = errorLabel;
        this.optionIds = new int[options.length];
        this.remember = remember;
    }

    protected RadioPane(Bundle bundle) {
        this.param = bundle.getString("com.fortumo.android.key.PARAM");
        this.selectedIndex = bundle.getInt("com.fortumo.android.key.SELECTED");
        // A missing expected index reads as -1, which turns off the expected-choice check in
        // validate. A missing selection reads as 0.
        this.expectedIndex = bundle.getInt("com.fortumo.android.key.EXPECTED", -1);
        this.errorLabel = bundle.getString("com.fortumo.android.key.ERROR_LABEL");
        this.remember = bundle.getBoolean("com.fortumo.android.key.REMEMBER");
        int count = bundle.getInt("com.fortumo.android.key.COUNT");
        this.options = new PaneDialog.Option[count];
        this.optionIds = new int[count];
        for (int i = 0; i < count; i++) {
            String labelKey = "com.fortumo.android.key.LABEL" + String.valueOf(i);
            String valueKey = "com.fortumo.android.key.VALUE" + String.valueOf(i);
            options[i] = new PaneDialog.Option(bundle.getString(labelKey), bundle.getString(valueKey));
        }
    }

    public View createView(Context ctx, DialogFactory factory) {
        String storedValue = PaneDialog.readUserInput(ctx, param);
        // A remembered value equal to some option's value selects that option. A value that
        // matches none leaves selectedIndex as given.
        if (!TextUtils.isEmpty(storedValue)) {
            for (int i = 0; i < this.options.length; i++) {
                if (storedValue.equals(this.options[i].value)) {
                    this.selectedIndex = i;
                    break;
                }
            }
        }
        RadioGroup result = new RadioGroup(ctx);
        this.groupId = PaneDialog.nextId();
        result.setId(this.groupId);
        for (int i = 0; i < options.length; i++) {
            RadioButton button = factory.createRadioButton();
            button.setText(options[i].label);
            int id = PaneDialog.nextId();
            button.setId(id);
            this.optionIds[i] = id;
            result.addView(button);
            // If selectedIndex is out of range, no button starts checked.
            if (this.selectedIndex == i) {
                button.setChecked(true);
            }
        }
        // The error text sits hidden inside the group and is created only when errorLabel is
        // non-null.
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
        RadioGroup selector = (RadioGroup) view.findViewById(groupId);
        if (selector == null) {
            return null;
        }
        // With no button checked the index falls back to 0, so the first option's value is
        // reported.
        PaneDialog.Option o = options[indexOfChecked(selector)];
        return o != null ? o.value : null;
    }

    public Bundle saveStateFrom(View from) {
        RadioGroup selector = (RadioGroup) from.findViewById(groupId);
        if (selector != null) {
            this.selectedIndex = indexOfChecked(selector);
        }
        return toBundle();
    }

    /**
     * Maps the checked button id to its option index. It returns 0 when nothing is checked, as
     * with the -1 a RadioGroup reports with no selection, or when the id is not in optionIds.
     */
    private int indexOfChecked(RadioGroup group) {
        int id = group.getCheckedRadioButtonId();
        for (int i = 0; i < this.optionIds.length; i++) {
            if (this.optionIds[i] == id) {
                return i;
            }
        }
        return 0; // falls back to the first option
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("com.fortumo.android.key.PARAM", this.param);
        bundle.putInt("com.fortumo.android.key.SELECTED", this.selectedIndex);
        bundle.putInt("com.fortumo.android.key.EXPECTED", this.expectedIndex);
        bundle.putString("com.fortumo.android.key.ERROR_LABEL", this.errorLabel);
        bundle.putBoolean("com.fortumo.android.key.REMEMBER", this.remember);
        bundle.putInt("com.fortumo.android.key.COUNT", this.options.length);
        for (int i = 0; i < this.options.length; i++) {
            String labelKey = "com.fortumo.android.key.LABEL" + String.valueOf(i);
            String valueKey = "com.fortumo.android.key.VALUE" + String.valueOf(i);
            bundle.putString(labelKey, this.options[i].label);
            bundle.putString(valueKey, this.options[i].value);
        }
        return bundle;
    }

    public boolean validate(View view) {
        RadioGroup selector = (RadioGroup) view.findViewById(groupId);
        TextView errorView = (TextView) view.findViewById(errorViewId);
        // Without an error view (no errorLabel) or without the group, the pane counts as valid.
        if (errorView == null || selector == null) {
            return true;
        }
        // The check runs only with an expected index and a non-empty error label. Example: with
        // expectedIndex 1 and option 0 checked, the error is shown and false is returned. Choosing
        // option 1 hides it on the next submit.
        if ((this.expectedIndex != -1) && !TextUtils.isEmpty(this.errorLabel)) {
            int selected = indexOfChecked(selector);
            if (selected != this.expectedIndex) {
                errorView.setVisibility(View.VISIBLE);
                return false;
            }
            errorView.setVisibility(View.GONE);
        }
        return true;
    }

    public boolean isRemembered() {
        return remember;
    }
}
