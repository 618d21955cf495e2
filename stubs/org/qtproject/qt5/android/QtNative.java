// Stand-in for Qt for Android's QtNative, the bridge to the Qt runtime: none runs here, so shutting
// it down does nothing.
package org.qtproject.qt5.android;

public class QtNative
{
    public static void quitQtCoreApplication()
    {
    }

    public static void quitQtAndroidPlugin()
    {
    }

    public static void terminateQt()
    {
    }
}
