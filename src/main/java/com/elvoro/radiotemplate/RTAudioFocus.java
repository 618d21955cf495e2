/*
 * Asks for audio focus on the music stream on RTService's behalf and gives it up again; the same
 * object is the focus listener, so focus changes reach onAudioFocusChange and abandonFocus
 * releases exactly the request made here.
 */
package com.elvoro.radiotemplate;

import android.content.Context;
import android.media.AudioManager;

public class RTAudioFocus implements AudioManager.OnAudioFocusChangeListener
{
    protected RTService m_service;
    protected AudioManager m_audioManager;

    public RTAudioFocus(RTService service)
    {
        m_service = service;
        m_audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean requestFocus()
    {
        // Only a granted request counts; a failed one returns false.
        return m_audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonFocus()
    {
        m_audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        // Every loss, lasting or not, pauses: the user resumes.
        if (focusChange < 0)
            m_service.player.pause();
    }
}
