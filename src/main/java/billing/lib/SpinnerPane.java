/*
 * Dropdown pane built from an array of label and value options. createView selects a previously
 * persisted value if it matches an option, then lays out the spinner and, when an error label
 * exists, a hidden red error text. Both get generated ids. readValue, saveStateFrom and validate
 * find those views by id in the given root, so createView must run first. toBundle flattens the
 * options into indexed label and value keys, which the Bundle constructor reads back.
 */
package billing.lib;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Dropdown field: shows the option labels in a spinner and reports the value of the selected option.
 * When an expected option and an error label are set, any other selection fails validation.
 */
public final class SpinnerPane extends Pane
{
    private String paramName;
    /**
     * Index of the chosen option. Values outside the array are kept but not applied to the
     * spinner.
     */
    private int selected;
    /**
     * Index that validate requires; -1 turns the check off.
     */
    private int expected;
    private String errorLabel;
    private boolean remember;
    private PaneDialog.Option[] options;
    /**
     * Both ids stay -1 until createView assigns them.
     */
    private int spinnerId = -1;
    private int errorViewId = -1;

    /** Creates the pane from its options and settings. */
    protected SpinnerPane(final String paramName, final PaneDialog.Option[] options,
                          final int defaultSel, final int expected, final String errorLabel, final boolean remember)
    {
        this.paramName = paramName;
        this.options = options;
        this.selected = defaultSel;
        this.expected = expected;
        this.errorLabel = errorLabel;
        this.remember = remember;
    }

    /** Restore from bundle produced by toBundle(). */
    protected SpinnerPane(final Bundle b)
    {
        this.paramName = b.getString("com.fortumo.android.key.PARAM");
        this.selected = b.getInt("com.fortumo.android.key.SELECTED");
        // A missing EXPECTED key gives -1, so the check is off. A missing SELECTED key gives 0.
        this.expected = b.getInt("com.fortumo.android.key.EXPECTED", -1);
        this.errorLabel = b.getString("com.fortumo.android.key.ERROR_LABEL");
        this.remember = b.getBoolean("com.fortumo.android.key.REMEMBER");

        // A COUNT of 2, for example, reads LABEL0/VALUE0 and LABEL1/VALUE1.
        final int count = b.getInt("com.fortumo.android.key.COUNT");
        this.options = new PaneDialog.Option[count];
        for (int i = 0; i < count; i++)
        {
            this.options[i] = new PaneDialog.Option(
                    b.getString("com.fortumo.android.key.LABEL" + i),
                    b.getString("com.fortumo.android.key.VALUE" + i));
        }
    }

    @Override
    public View createView(final Context ctx, final DialogFactory df)
    {
        // Restore previously persisted user input if available
        final String persisted = PaneDialog.readUserInput(ctx, paramName);
        if (!TextUtils.isEmpty(persisted))
        {
            for (int i = 0; i < options.length; i++)
            {
                if (persisted.equals(options[i].value))
                {
                    selected = i;
                    break;
                }
            }
        }
        final LinearLayout parent = new LinearLayout(ctx);
        parent.setPadding(0, ResourceManager.dpToPx(ctx, 8.0F), 0, ResourceManager.dpToPx(ctx, 8.0F));
        Spinner spinner = df.createSpinner();
        // The generated id is the only way the other methods find this spinner.
        spinnerId = PaneDialog.nextId();
        spinner.setId(spinnerId);

        // Build label string array and text color adapter
        final String[] labels = new String[options.length];
        for (int i = 0; i < labels.length; ++i)
        {
            labels[i] = options[i].label;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,
                android.R.layout.simple_spinner_item, labels)
        {
            // The closed spinner shows white text at size 15. Dropdown rows use the platform
            // dropdown layout unchanged.
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(Color.WHITE);
                view.setTextSize(15.0F);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // An out-of-range index such as -1 leaves the spinner on its own default item.
        if (selected >= 0 && selected < options.length)
        {
            spinner.setSelection(selected);
        }

        parent.setOrientation(LinearLayout.VERTICAL);
        parent.addView(spinner);

        // Without an error label no error view is created, and validate then always passes.
        if (null != errorLabel)
        {
            final TextView errorView = new TextView(ctx);
            errorView.setTextColor(Color.RED);
            errorView.setText(errorLabel);
            errorViewId = PaneDialog.nextId();
            errorView.setId(errorViewId);
            // Hidden until validate fails.
            errorView.setVisibility(View.GONE);
            parent.addView(errorView);
        }

        return parent;
    }

    @Override
    public String getParamName() { return paramName; }

    @Override
    public String readValue(final View parentView)
    {
        final Spinner spin = (Spinner) parentView.findViewById(spinnerId);
        if (null == spin) return null;
        // The spinner's position is used directly as the option index.
        return options[spin.getSelectedItemPosition()].value;
    }

    @Override
    public Bundle saveStateFrom(final View root)
    {
        Spinner spin = (Spinner) root.findViewById(spinnerId);
        if (null != spin)
        {
            // The live selection is copied back, so the saved bundle holds what the user picked
            // rather than the initial default.
            selected = spin.getSelectedItemPosition();
        }
        return toBundle();
    }

    @Override
    public Bundle toBundle()
    {
        final Bundle b = new Bundle();
        b.putString("com.fortumo.android.key.PARAM", paramName);
        b.putInt("com.fortumo.android.key.SELECTED", selected);
        b.putInt("com.fortumo.android.key.EXPECTED", expected);
        b.putString("com.fortumo.android.key.ERROR_LABEL", errorLabel);
        b.putBoolean("com.fortumo.android.key.REMEMBER", remember);
        b.putInt("com.fortumo.android.key.COUNT", options.length);
        for (int i = 0; i < options.length; i++)
        {
            b.putString("com.fortumo.android.key.LABEL" + i, options[i].label);
            b.putString("com.fortumo.android.key.VALUE" + i, options[i].value);
        }
        return b;
    }

    @Override
    public boolean validate(final View root)
    {
        Spinner spin = (Spinner) root.findViewById(spinnerId);
        TextView errorView = (TextView) root.findViewById(errorViewId);
        // If either view is not found in this root, validation passes.
        if (null == errorView || null == spin) return true;
        if (expected == -1 || TextUtils.isEmpty(errorLabel)) return true;

        // With expected 1, selecting index 1 hides the error and passes, while index 0 shows it
        // and fails.
        if (spin.getSelectedItemPosition() == expected)
        {
            errorView.setVisibility(View.GONE);
            return true;
        }
        else
        {
            errorView.setVisibility(View.VISIBLE);
            return false;
        }
    }

    @Override
    public boolean isRemembered() { return remember; }
}
