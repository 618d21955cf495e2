/*
 * Turns media-session commands into calls on RTService's shared player and playerModel. Commands
 * that choose a station first move the model's current station and then call load(), which reads
 * the URL from the model, so the two calls must stay in that order; ratings touch only the model.
 */
package com.elvoro.radiotemplate;

import android.os.Bundle;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;

// Hands the session's transport controls on to the player and the model.
public class RTMediaSessionCallback extends MediaSessionCompat.Callback
{
    protected RTService m_service;

    public RTMediaSessionCallback(RTService service)
    {
        m_service = service;
    }

    @Override
    public void onPlay()
    {
        m_service.player.play();
    }

    @Override
    public void onPause()
    {
        m_service.player.pause();
    }

    @Override
    public void onStop()
    {
        m_service.player.stop();
    }

    /**
     * For example, a seek to 30000 ms asks the player for 30.0 s.
     */
    @Override
    public void onSeekTo(long position)
    {
        // The session counts milliseconds, the player seconds.
        m_service.player.seek(position / 1000.0);
    }

    // A newly chosen station plays from its start.
    @Override
    public void onSkipToNext()
    {
        // At the last station next() leaves the model unchanged, so load() restarts the same
        // station.
        m_service.playerModel.next();
        m_service.player.load();
    }

    @Override
    public void onSkipToPrevious()
    {
        m_service.playerModel.prev();
        m_service.player.load();
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras)
    {
        m_service.playerModel.selectById(mediaId);
        m_service.player.load();
    }

    @Override
    public void onPlayFromSearch(String query, Bundle extras)
    {
        m_service.playerModel.selectBySearch(query);
        m_service.player.load();
    }

    @Override
    public void onSetRating(RatingCompat rating)
    {
        // A rating with no value set passes null, which clears both like and dislike.
        m_service.playerModel.rate(rating.isRated() ? rating.isThumbUp() : null);
    }

    @Override
    public void onCustomAction(String action, Bundle extras)
    {
        // Actions other than the two thumbs are ignored.
        if (RTService.RT_THUMB_UP_ACTION.equals(action))
            m_service.playerModel.rate(true);
        else if (RTService.RT_THUMB_DOWN_ACTION.equals(action))
            m_service.playerModel.rate(false);
    }
}
