// Stand-in for Qt for Android's media browser service, which would load the Qt runtime: here a
// plain MediaBrowserServiceCompat.
package org.qtproject.qt5.android.bindings;

import androidx.media.MediaBrowserServiceCompat;

public abstract class QtMediaBrowserService extends MediaBrowserServiceCompat
{
}
