// Stand-in for the Corona engine's CoronaActivity: a plain Activity, as the plug-in uses only Activity
// methods; not the real engine.
package com.ansca.corona;

import android.app.Activity;

public class CoronaActivity extends Activity {
}
