/*
 * Drives one MediaPlayer at a time for RTService: load() builds a new one for the model's current
 * station, and stop, errors and the next load release it. Every state change goes through
 * setState, which pushes the state, length, position and rate to the service; the MediaPlayer's
 * callbacks carry loading to playing and playing to stopped or stalled. Length and position are
 * read from the MediaPlayer only in states 0 and 2, when a prepared one exists.
 */
package com.elvoro.radiotemplate;

import android.media.MediaPlayer;

import java.io.IOException;

// Plays the model's current station. States: 0 playing, 1 loading, 2 paused, 3 stopped, 4 stalled.
public class RTPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener
{
    protected RTService m_service;
    protected MediaPlayer m_player = null;
    /**
     * Starts stopped with no MediaPlayer, so the first play() goes through load().
     */
    protected int m_state = 3;
    protected double m_bufferedLength = 0;

    public RTPlayer(RTService service)
    {
        m_service = service;
    }

    public int state()
    {
        return m_state;
    }

    // Seconds; a live stream has no positive length. Only a prepared player knows it.
    public double length()
    {
        return m_state == 0 || m_state == 2 ? m_player.getDuration() / 1000.0 : 0;
    }

    public double position()
    {
        return m_state == 0 || m_state == 2 ? m_player.getCurrentPosition() / 1000.0 : 0;
    }

    public double bufferedLength()
    {
        return m_bufferedLength;
    }

    public double playbackRate()
    {
        return m_state == 0 ? 1 : 0;
    }

    public void play()
    {
        // Paused resumes where it was; stopped or stalled reload the station; playing or loading
        // do nothing.
        if (m_state == 2) {
            m_player.start();
            setState(0);
        } else if (m_state != 0 && m_state != 1) {
            load();
        }
    }

    // Loads the current station from any state and plays it once prepared.
    public void load()
    {
        // The previous MediaPlayer is freed before the new one replaces it.
        release();
        m_player = new MediaPlayer();
        m_player.setOnPreparedListener(this);
        m_player.setOnErrorListener(this);
        m_player.setOnCompletionListener(this);
        m_player.setOnBufferingUpdateListener(this);
        m_player.setOnSeekCompleteListener(this);
        try {
            m_player.setDataSource(m_service.playerModel.url());
        } catch (IOException e) {
            // A source that cannot be set is reported as stalled (4); returning skips prepareAsync
            // on the released player.
            onError(m_player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        m_player.prepareAsync();
        setState(1);
    }

    public void pause()
    {
        if (m_state == 0) {
            m_player.pause();
            setState(2);
        }
    }

    public void stop()
    {
        release();
        setState(3);
    }

    // The new position is reported once the player has reached it.
    public void seek(double position)
    {
        if (m_state == 0 || m_state == 2)
            m_player.seekTo((int)(position * 1000));
    }

    protected void release()
    {
        if (m_player != null)
            m_player.release();
        m_player = null;
        m_bufferedLength = 0;
    }

    protected void setState(int state)
    {
        m_state = state;
        m_service.updatePlaybackState(state, length(), position(), playbackRate());
        m_service.updatePlaybackActions(state, length());
        m_service.updateMetaDuration(length());
        // Last, as refused audio focus stops the player, which then reports itself stopped.
        m_service.updateSessionActive(state);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        m_player.start();
        setState(0);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        release();
        setState(4);
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        stop();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        // The state is unchanged; setting it again pushes the new position to the session.
        setState(m_state);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {
        // For example, a 60 s stream buffered at 50 % gives 30 s; a live stream's length is
        // clamped to 0, so it reports 0.
        m_bufferedLength = Math.max(length(), 0) * percent / 100;
        m_service.updatePlaybackBufferedPosition(m_bufferedLength);
    }
}
