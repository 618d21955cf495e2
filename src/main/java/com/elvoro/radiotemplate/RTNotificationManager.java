/*
 * Builds the playback notification from RTService's metadata builder, bundle, model and player
 * state, posts it under one fixed id, and receives the broadcasts its like and dislike buttons
 * send. register() must run before thumb presses can reach onReceive; unregister() stops
 * receiving, cancels the notification and forgets it. updateNotification(true) creates it, while
 * the plain form only refreshes one already posted. Transport buttons go out as media-button
 * intents, thumb buttons as broadcasts back to this receiver.
 */
package com.elvoro.radiotemplate;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.session.MediaButtonReceiver;

// The media notification, and the receiver of its thumb buttons.
public class RTNotificationManager extends BroadcastReceiver
{
    private static final String CHANNEL_ID = "playback";
    static final int NOTIFICATION_ID = 3565;

    protected RTService m_service;
    protected NotificationManagerCompat m_manager;
    /**
     * Null until the first update with create and again after unregister; the create check tests
     * exactly this null.
     */
    public Notification m_notification = null;

    public RTNotificationManager(RTService service)
    {
        m_service = service;
        m_manager = NotificationManagerCompat.from(service);
        // The channel has to exist before anything is posted on it, so it is made here with low
        // importance.
        m_manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW).setName("Playback").build());
    }

    public void register()
    {
        IntentFilter filter = new IntentFilter(RTService.RT_THUMB_UP_ACTION);
        filter.addAction(RTService.RT_THUMB_DOWN_ACTION);
        m_service.registerReceiver(this, filter);
    }

    public void unregister()
    {
        m_service.unregisterReceiver(this);
        m_manager.cancel(NOTIFICATION_ID);
        m_notification = null;
    }

    public void updateNotification()
    {
        updateNotification(false);
    }

    // Without create, only a notification already showing is refreshed.
    public void updateNotification(boolean create)
    {
        if (m_notification == null && !create)
            return;

        // A session's controller may not give its metadata back: read the service's.
        MediaMetadataCompat meta = m_service.m_metadataBuilder.build();
        Bundle bundle = m_service.m_bundle;
        RTPlayerModel model = m_service.playerModel;
        NotificationCompat.Builder b = new NotificationCompat.Builder(m_service, CHANNEL_ID)
                .setSmallIcon(bundle.getInt("radiotemplate.ic_default_art"))
                .setContentTitle(meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                .setContentText(meta.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE))
                .setLargeIcon(meta.getBitmap(MediaMetadataCompat.METADATA_KEY_ART))
                .setContentIntent(m_service.m_mediaSession.getController().getSessionActivity());

        if (model.hasPrevTrack())
            b.addAction(R.drawable.ic_prev, "Previous", button(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
        // States 0 (playing) and 1 (loading) offer Pause; 2, 3 and 4 offer Play.
        if (m_service.player.state() <= 1)
            b.addAction(R.drawable.ic_pause, "Pause", button(PlaybackStateCompat.ACTION_PAUSE));
        else
            b.addAction(R.drawable.ic_play, "Play", button(PlaybackStateCompat.ACTION_PLAY));
        if (model.hasNextTrack())
            b.addAction(R.drawable.ic_next, "Next", button(PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
        if (model.hasLikeFeature())
            b.addAction(bundle.getInt("radiotemplate.ic_thumb_up"), bundle.getString("radiotemplate.label_thumb_up"), thumb(RTService.RT_THUMB_UP_ACTION));
        if (model.hasDislikeFeature())
            b.addAction(bundle.getInt("radiotemplate.ic_thumb_down"), bundle.getString("radiotemplate.label_thumb_down"), thumb(RTService.RT_THUMB_DOWN_ACTION));

        // The compact view keeps the play/pause action, whose index is 1 when Previous was added
        // before it and 0 otherwise.
        b.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(m_service.m_mediaSession.getSessionToken())
                .setShowActionsInCompactView(model.hasPrevTrack() ? 1 : 0));

        m_notification = b.build();
        // Posting again under the same id replaces the shown notification rather than adding a
        // second one.
        m_manager.notify(NOTIFICATION_ID, m_notification);
    }

    protected PendingIntent button(long action)
    {
        return MediaButtonReceiver.buildMediaButtonPendingIntent(m_service, action);
    }

    protected PendingIntent thumb(String action)
    {
        // Both thumbs use request code 0, but their intents differ in action, so each gets its own
        // PendingIntent; setPackage keeps the broadcast inside this app.
        return PendingIntent.getBroadcast(m_service, 0, new Intent(action).setPackage(m_service.getPackageName()), 0);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Only the two thumb actions are registered, so anything that is not thumb up is a thumb
        // down and rates false.
        m_service.playerModel.rate(RTService.RT_THUMB_UP_ACTION.equals(intent.getAction()));
    }
}
