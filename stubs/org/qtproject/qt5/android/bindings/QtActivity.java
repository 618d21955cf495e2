// Stand-in for Qt for Android's QtActivity, which would show the Qt interface: here an empty Activity.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
