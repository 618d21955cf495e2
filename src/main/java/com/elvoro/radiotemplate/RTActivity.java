package com.elvoro.radiotemplate;

import org.qtproject.qt5.android.bindings.QtActivity;

// The app's Qt user interface, opened from the media session.
public class RTActivity extends QtActivity
{
}
