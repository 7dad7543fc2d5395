/*
 * Abstract contract for one dialog pane: PaneDialog has each pane build its view, read and
 * validate the user's input from it, and save its state to a Bundle.
 */
package billing.lib;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public abstract class Pane {
    public abstract View createView(Context ctx, DialogFactory factory);

    public abstract Bundle saveStateFrom(View from);

    public abstract Bundle toBundle();

    public abstract String getParamName();

    public abstract String readValue(View view);

    public abstract boolean validate(View view);

    public abstract boolean isRemembered();
}
