/*
 * Stand-in for the push SDK's InstrumentedActivity (cn.jpush.android.api), which no registry
 * serves. The SDK's class only reports the activity's life cycle to its push service; this one is
 * a plain Activity.
 */
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
