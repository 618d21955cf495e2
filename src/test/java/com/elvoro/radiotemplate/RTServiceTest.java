/*
 * Runs RTService under Robolectric and checks, through its media session, metadata and
 * notification, that player states, browsing, transport commands, notification buttons, audio
 * focus and unplugging reach the places the service reports them. Each test gets a fresh service
 * that has gone through onCreate only; RTStart.idle() runs the main looper so queued work, such as
 * MediaPlayer preparation and broadcasts, finishes before the next assertion. The expected titles
 * and ids come from the station catalogue resource.
 */
package com.elvoro.radiotemplate;

import static android.support.v4.media.session.PlaybackStateCompat.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.google.firebase.FirebaseApp;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RTServiceTest
{
    private final Application m_app = RuntimeEnvironment.getApplication();
    private ServiceController<RTService> m_controller;
    private RTService m_service;

    @Before
    public void setUp()
    {
        // Every stream is a minute long and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // create() runs onCreate without onStartCommand; tests that need the start path call
        // startCommand themselves.
        m_controller = Robolectric.buildService(RTService.class).create();
        m_service = m_controller.get();
    }

    private void assertState(int state)
    {
        // Reads the state through the session's controller, so it checks what the service
        // published, not the player's own number.
        assertEquals(state, m_service.m_mediaSession.getController().getPlaybackState().getState());
    }

    private String title()
    {
        return m_service.m_metadataBuilder.build().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    @Test
    public void startsWithSessionAndReleasesOnDestroy()
    {
        assertEquals(m_service.m_mediaSession.getSessionToken(), m_service.getSessionToken());
        // The controller gives no activity back here: find onCreate's.
        PendingIntent activity = PendingIntent.getActivity(m_app, 0, new Intent(m_app, RTActivity.class), PendingIntent.FLAG_NO_CREATE);
        // FLAG_NO_CREATE yields only a PendingIntent that already exists, so this passing means
        // onCreate made one aimed at RTActivity.
        assertEquals(RTActivity.class.getName(), shadowOf(activity).getSavedIntent().getComponent().getClassName());
        assertFalse(FirebaseApp.getApps(m_app).isEmpty());

        // Starting first gives destroy a posted notification and a registered receiver to undo.
        m_controller.startCommand(0, 1);
        m_controller.destroy();
        assertNull(m_service.m_mediaSession.getController().getPlaybackState());
        assertTrue(shadowOf(m_app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertFalse(shadowOf(m_app).hasReceiverForIntent(new Intent(RTService.RT_THUMB_UP_ACTION)));
    }

    @Test
    public void playerStatesReachTheSession()
    {
        m_service.player.play();
        // load() sets state 1, published as buffering; preparation waits for the looper.
        assertState(STATE_BUFFERING);
        RTStart.idle();
        assertState(STATE_PLAYING);
        // Advancing the clock 5 s while playing makes the paused position 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        m_service.player.pause();
        assertState(STATE_PAUSED);
        assertEquals(5000, m_service.m_mediaSession.getController().getPlaybackState().getPosition());
        m_service.player.stop();
        assertState(STATE_STOPPED);

        m_service.player.play();
        RTStart.idle();
        // The error callback moves the player to stalled (4), published as an error.
        shadowOf(m_service.player.m_player).invokeErrorListener(1, 0);
        assertState(STATE_ERROR);
    }

    @Test
    public void browsesCategoriesAndStations()
    {
        // Children of "root" are the categories, and those of "music" are its stations.
        var loaded = RTStart.browse(m_service, "root", "music");
        MediaItem music = loaded.get("root").get(0);
        assertTrue(music.isBrowsable());
        assertEquals(RTService.CONTENT_STYLE_GRID_ITEM_HINT_VALUE, music.getDescription().getExtras().getInt(RTService.CONTENT_STYLE_PLAYABLE_HINT));
        // The second category carries no extras, unlike the grid one before it.
        assertNull(loaded.get("root").get(1).getDescription().getExtras());
        MediaItem rock = loaded.get("music").get(1);
        assertEquals("rock", rock.getMediaId());
        assertTrue(rock.isPlayable());
        assertNotNull(rock.getDescription().getIconBitmap());

        // The model starts on the first station of the first category, so next() and prev() move
        // between its first two stations.
        m_service.playerModel.next();
        assertEquals("Rock Radio", title());
        m_service.playerModel.prev();
        assertEquals("Jazz Lounge", title());
    }

    @Test
    public void transportControlsReachPlayerAndModel()
    {
        // Controllers do not reach the callback here: call RTService's.
        MediaSessionCompat.Callback callback = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(m_service.m_mediaSession, "mImpl"), "getCallback");
        callback.onPlay();
        RTStart.idle();
        // The new position is published only after the seek completes on the looper.
        callback.onSeekTo(30000);
        RTStart.idle();
        assertEquals(30000, m_service.m_mediaSession.getController().getPlaybackState().getPosition());
        callback.onPause();
        assertState(STATE_PAUSED);
        callback.onSkipToNext();
        assertEquals("Rock Radio", title());
        // Skipping reloads, so the state drops back to buffering.
        assertState(STATE_BUFFERING);
        callback.onPlayFromMediaId("news", null);
        assertEquals("News 24", title());
        // Upper-case search text is lowered before it is matched against lower-cased titles.
        callback.onPlayFromSearch("LOUNGE", null);
        assertEquals("Jazz Lounge", title());
        callback.onCustomAction(RTService.RT_THUMB_UP_ACTION, null);
        assertTrue(m_service.m_metadataBuilder.build().getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING).isThumbUp());
        // A thumb-down rating replaces the earlier like for the same station.
        callback.onSetRating(RatingCompat.newThumbRating(false));
        assertTrue(m_service.playerModel.isDisliked());
    }

    @Test
    public void startCommandPostsNotificationWhoseThumbRates() throws Exception
    {
        // startCommand is expected to post the foreground notification for the current station.
        m_controller.startCommand(0, 1);
        RTStart.idle();
        Notification notification = shadowOf(m_service).getLastForegroundNotification();
        assertEquals("Jazz Lounge", notification.extras.getString(Notification.EXTRA_TITLE));
        // Sends whichever action is labelled "Like"; the label comes from the service's bundle.
        for (Notification.Action action : notification.actions) {
            if (action.title.equals("Like"))
                action.actionIntent.send();
        }
        // The broadcast reaches RTNotificationManager only once the looper runs.
        RTStart.idle();
        assertTrue(m_service.playerModel.isLiked());

        // Buttons don't reach the session here: pause as it would.
        m_service.player.pause();
        // A pause key delivered through startCommand must leave the paused state as it is.
        m_controller.withIntent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE))).startCommand(0, 2);
        assertState(STATE_PAUSED);
    }

    @Test
    public void audioFocusAndNoiseStopOrPause()
    {
        var audio = shadowOf(m_app.getSystemService(AudioManager.class));
        // With focus refused, play() ends stopped and the session stays inactive.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        m_service.player.play();
        assertState(STATE_STOPPED);
        assertFalse(m_service.m_mediaSession.isActive());

        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        m_service.player.play();
        RTStart.idle();
        // The becoming-noisy broadcast pauses playback.
        m_app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        RTStart.idle();
        assertState(STATE_PAUSED);

        // play() resumes from paused; AUDIOFOCUS_LOSS is negative, so the focus listener pauses
        // again.
        m_service.player.play();
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertState(STATE_PAUSED);
    }
}
