package com.elvoro.radiotemplate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

// Pauses playback when the headphones are unplugged.
public class RTBecomingNoisyReceiver extends BroadcastReceiver
{
    protected RTService m_service;
    protected boolean m_isRegistered = false;

    public RTBecomingNoisyReceiver(RTService service)
    {
        m_service = service;
    }

    // RTService calls both on every change of state, so each acts only once.
    public void register()
    {
        if (!m_isRegistered)
            m_service.registerReceiver(this, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        m_isRegistered = true;
    }

    public void unregister()
    {
        if (m_isRegistered)
            m_service.unregisterReceiver(this);
        m_isRegistered = false;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        m_service.player.pause();
    }
}
