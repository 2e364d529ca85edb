// Stand-in for the Qt host engine's activity. It loads no native library, so the game itself does
// not run; the activity's Java side runs as on a device.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
