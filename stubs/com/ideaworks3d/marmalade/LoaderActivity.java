// Stand-in for the Marmalade engine's LoaderActivity: only the member the plug-in uses, the static
// m_Activity, which the host sets; not the real engine.
package com.ideaworks3d.marmalade;

import android.app.Activity;

public class LoaderActivity extends Activity {
    public static LoaderActivity m_Activity;
}
