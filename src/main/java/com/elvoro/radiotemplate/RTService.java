/*
 * Runs the app's Qt-backed player as an Android media browser service, publishing it to system
 * media controllers and to browsing clients. onCreate reads the package's manifest meta-data,
 * builds a MediaSessionCompat handled by RTMediaSessionCallback, and seeds its playback state and
 * metadata from player and playerModel. After that, the player side pushes changes through the
 * updatePlaybackX and updateMetaX methods, which edit two shared builders and republish the
 * session state, often refreshing the notification too. updateSessionActive uses the player state
 * code to control audio focus, the becoming-noisy receiver and foreground status. onDestroy
 * releases these and shuts Qt down.
 */
package com.elvoro.radiotemplate;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

import org.qtproject.qt5.android.QtNative;
import org.qtproject.qt5.android.bindings.QtMediaBrowserService;

public class RTService extends QtMediaBrowserService
{
    private static final String LOG_TAG = RTService.class.getSimpleName();
    public static final int CONTENT_STYLE_LIST_ITEM_HINT_VALUE = 1;     // Items occupy full width. Playable have progress indicator.
    public static final int CONTENT_STYLE_GRID_ITEM_HINT_VALUE = 2;     // Dynamic size for more column, max 4. Look like clip. Playable have no progress indicator.
    public static final int CONTENT_STYLE_CATEGORY_LIST_ITEM_HINT_VALUE = 3;
    public static final int CONTENT_STYLE_CATEGORY_GRID_ITEM_HINT_VALUE = 4;
    /**
     * Extras keys for the browse tree; only the two hint keys are written, in onLoadChildren.
     */
    public static final String CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED";
    public static final String CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT";
    public static final String CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT";

    /**
     * Manifest meta-data of this package; source of the default art resource id and of the thumb
     * action labels and icon ids.
     */
    protected Bundle m_bundle           = null;
    protected MediaSessionCompat m_mediaSession = null;
    /**
     * Shared, long-lived builder: each update sets one part and rebuilds, so values from earlier
     * calls stay in every later published state.
     */
    protected PlaybackStateCompat.Builder m_playbackStateBuilder = new PlaybackStateCompat.Builder();
    /**
     * Shared metadata builder; like the state builder, every key once put stays until overwritten,
     * so each setMetadata carries title, rating, cover and duration together.
     */
    protected MediaMetadataCompat.Builder m_metadataBuilder = new MediaMetadataCompat.Builder();
    protected RTBecomingNoisyReceiver m_noisyReceiver = null;
    protected RTAudioFocus m_audioFocus = null;
    protected RTNotificationManager m_notificationManager = null;
    /**
     * Set and cleared only by the no-argument startForeground and stopForeground, so foreground is
     * entered once per active period.
     */
    protected boolean m_isForeground = false;
    private static String PACKAGE_NAME;
    /**
     * Custom action ids attached in updateMediaSessionPlaybackState when the model offers like or
     * dislike.
     */
    public static final String RT_THUMB_UP_ACTION = "RT_THUMB_UP_ACTION";
    public static final String RT_THUMB_DOWN_ACTION = "RT_THUMB_DOWN_ACTION";

    /**
     * Built during field initialization, before onCreate, which reads from both to seed the
     * session.
     */
    public RTPlayer player = new RTPlayer(this);
    public RTPlayerModel playerModel = new RTPlayerModel(this);

    @Override
    public void onCreate()
    {
        super.onCreate();

        Context context = getApplicationContext();
        PACKAGE_NAME = context.getPackageName();

        // Reading this package's meta-data; if the lookup fails the service stops itself and
        // returns before the session or helpers exist.
        try {
            ApplicationInfo app = getPackageManager().getApplicationInfo(PACKAGE_NAME, PackageManager.GET_META_DATA);
            m_bundle = app.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            stopSelf();
            return;
        }

        FirebaseApp.initializeApp(this);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Hands a fresh audio session id to the native side through the native method declared at
        // the end.
        setAudioSessionId(audioManager.generateAudioSessionId());

        m_mediaSession = new MediaSessionCompat(this, LOG_TAG);
        // Media buttons and transport controls are routed to the callback set below.
        m_mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Thumb up/down rating matches the ratings written by updateMetaRating.
        m_mediaSession.setRatingType(RatingCompat.RATING_THUMB_UP_DOWN);
        m_mediaSession.setCallback(new RTMediaSessionCallback(this));

        // Publishing the token lets browser clients connect to this session.
        setSessionToken(m_mediaSession.getSessionToken());

        // Tapping the session's UI opens RTActivity.
        Intent intent = new Intent(context, RTActivity.class);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
        m_mediaSession.setSessionActivity(pi);

        // Media button broadcasts for this session are addressed to the androidx
        // MediaButtonReceiver.
        intent = new Intent(Intent.ACTION_MEDIA_BUTTON, null, context, MediaButtonReceiver.class);
        pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        m_mediaSession.setMediaButtonReceiver(pi);

        m_noisyReceiver = new RTBecomingNoisyReceiver(this);
        m_audioFocus = new RTAudioFocus(this);
        m_notificationManager = new RTNotificationManager(this);
        m_notificationManager.register();

        // The builders start empty, so these calls give the session and notification the player's
        // current state before any client connects.
        updatePlaybackActions(player.state(), player.length(), playerModel.hasNextTrack(), playerModel.hasPrevTrack(), playerModel.hasLikeFeature(), playerModel.hasDislikeFeature());
        updatePlaybackBufferedPosition(player.bufferedLength());
        updatePlaybackState(player.state(), player.length(), player.position(), player.playbackRate());
        updateMetaRating(playerModel.isLiked(), playerModel.isDisliked());
        updateMetaDuration(player.length());
        updateMetaTitle(playerModel.title());
        updateMetaSubTitle(playerModel.subtitle());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Receivers, focus and session are released before Qt is shut down.
        m_notificationManager.unregister();
        m_noisyReceiver.unregister();
        m_audioFocus.abandonFocus();
        m_mediaSession.release();

        Log.d(LOG_TAG, "Terminate qt app started");
        // Qt is stopped in three steps: core application, Android plugin, then the runtime.
        QtNative.quitQtCoreApplication();
        QtNative.quitQtAndroidPlugin();
        QtNative.terminateQt();
        Log.d(LOG_TAG, "Terminate qt app finished");
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints)
    {
        // Every caller gets the same root id "root" with no extras; clientPackageName, clientUid
        // and rootHints are not consulted.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result)
    {
        // count only sizes the list; null items are skipped, so with count 3 and one null item the
        // client receives 2 items.
        int count = playerModel.countById(parentId);
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>(count);

        for (int i = 0; i < count; ++i) {
            RTPlayerModel.Item item = playerModel.itemByParentId(parentId, i);

            if (item != null) {
                MediaDescriptionCompat.Builder b = new MediaDescriptionCompat.Builder();

                b.setMediaId(item.id);
                b.setTitle(item.title);
                b.setSubtitle(item.subtitle);
                b.setIconBitmap(item.cover);

                // A browsable item marked isGridChilds asks the client to show its browsable
                // children as a list and its playable children as a grid.
                if (!item.isPlayable && item.isGridChilds) {
                    Bundle bundle = new Bundle();

                    bundle.putInt(CONTENT_STYLE_BROWSABLE_HINT, CONTENT_STYLE_LIST_ITEM_HINT_VALUE);
                    bundle.putInt(CONTENT_STYLE_PLAYABLE_HINT, CONTENT_STYLE_GRID_ITEM_HINT_VALUE);
                    b.setExtras(bundle);
                }

                // Each item is either playable or browsable, never both.
                items.add(new MediaBrowserCompat.MediaItem(b.build(), item.isPlayable ? MediaBrowserCompat.MediaItem.FLAG_PLAYABLE : MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }
        }

        result.sendResult(items);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Returns the key event when the intent is a media button and dispatches it to the
        // session; any other intent gives null.
        KeyEvent button = MediaButtonReceiver.handleIntent(m_mediaSession, intent);
        int result = super.onStartCommand(intent, flags, startId);
        m_notificationManager.updateNotification(true);
        // Foreground is entered only when a notification exists. m_isForeground is not set here.
        // The session handles a media button; any other start command plays.
        if (m_notificationManager.m_notification != null)
            startForeground(RTNotificationManager.NOTIFICATION_ID, m_notificationManager.m_notification);
        if (button == null)
            player.play();
        return result;
    }

    /**
     * Rebuilds the notification first; foreground starts only if a notification exists and the
     * service is not already marked foreground.
     */
    public void startForeground()
    {
        m_notificationManager.updateNotification(true);

        if (m_notificationManager.m_notification != null && m_isForeground == false) {
            startForeground(RTNotificationManager.NOTIFICATION_ID, m_notificationManager.m_notification);
            m_isForeground = true;
        }
    }

    /**
     * No-op unless marked foreground; stopForeground(false) leaves the notification on screen
     * while the service stops itself.
     */
    public void stopForeground()
    {
        if (m_isForeground) {
            stopSelf();
            stopForeground(false);
            m_isForeground = false;
        }
    }

    // Player states: 0 playing, 1 loading, 2 paused, 3 stopped, other stalled
    public void updateSessionActive(int state)
    {
        // Playing or loading: listen for becoming-noisy and request focus; a refused request stops
        // the player and returns before the session's active flag changes.
        switch (state) {
            case 0:
            case 1:
                m_noisyReceiver.register();
                if (m_audioFocus.requestFocus())
                    startForeground();
                else {
                    player.stop();
                    return;
                }
                break;
            // Paused, stopped or stalled give up focus, the receiver and foreground status.
            default:
                m_noisyReceiver.unregister();
                m_audioFocus.abandonFocus();
                stopForeground();
                break;
        }

        // Paused keeps the session active so controls stay usable; for example state 2 leaves
        // foreground yet stays active, while 3 deactivates.
        switch (state) {
            case 0:
            case 1:
            case 2:
                m_mediaSession.setActive(true);
                break;
            default:
                m_mediaSession.setActive(false);
                break;
        }
    }

    /**
     * Overload that takes the state and length from player.
     */
    public void updatePlaybackActions(boolean hasNextTrack, boolean hasPrevTrack, boolean hasLikeFeature, boolean hasDislikeFeature)
    {
        updatePlaybackActions(player.state(), player.length(), hasNextTrack, hasPrevTrack, hasLikeFeature, hasDislikeFeature);
    }

    /**
     * Overload that takes the track and rating features from playerModel.
     */
    public void updatePlaybackActions(int playerState, double length)
    {
        updatePlaybackActions(playerState, length, playerModel.hasNextTrack(), playerModel.hasPrevTrack(), playerModel.hasLikeFeature(), playerModel.hasDislikeFeature());
    }

    public void updatePlaybackActions(int playerState, double length, boolean hasNextTrack, boolean hasPrevTrack, boolean hasLikeFeature, boolean hasDislikeFeature)
    {
        long action = 0;

        // Playing or loading offer stop and pause; other states offer only the play variants.
        switch (playerState) {
            case 0:
            case 1:
                action = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
                break;
            default:
                action = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
                break;
        }

        // Seeking is offered only for a positive length; a length of 0 gives no seek action.
        if (length > 0)
            action |= PlaybackStateCompat.ACTION_SEEK_TO;
        if (hasNextTrack)
            action |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        if (hasPrevTrack)
            action |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

        // A single rating action serves like and dislike; the separate buttons come from the
        // custom actions.
        if (hasLikeFeature || hasDislikeFeature) {
            action |= PlaybackStateCompat.ACTION_SET_RATING;
        }

        m_playbackStateBuilder.setActions(action);
        updateMediaSessionPlaybackState();
        m_notificationManager.updateNotification();
    }

    public void updatePlaybackBufferedPosition(double length)
    {
        // Multiplies by 1000 and truncates, for example 12.5 becomes 12500 ms.
        m_playbackStateBuilder.setBufferedPosition((long)(length * 1000));
        updateMediaSessionPlaybackState();
    }

    public void updatePlaybackState(int playerState, double length, double position, double speed)
    {
        // Player codes map to session states; any unknown code is reported as an error state.
        int state = PlaybackStateCompat.STATE_ERROR;

        switch (playerState) {
            case 0:
                state = PlaybackStateCompat.STATE_PLAYING;
                break;
            case 1:
                state = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case 2:
                state = PlaybackStateCompat.STATE_PAUSED;
                break;
            case 3:
                state = PlaybackStateCompat.STATE_STOPPED;
                break;
            default:
                state = PlaybackStateCompat.STATE_ERROR;
                break;
        }

        // Position is scaled the same way, 90.25 becomes 90250 ms, and the speed is narrowed to
        // float.
        m_playbackStateBuilder.setState(state, (long)(position * 1000), (float)speed);
        updateMediaSessionPlaybackState();
        m_notificationManager.updateNotification();
    }

    public void updateMetaCover(Bitmap bitmap)
    {
        // A null cover falls back to the default art whose resource id is stored in the manifest
        // meta-data.
        if (bitmap == null)
            bitmap = BitmapFactory.decodeResource(getResources(), m_bundle.getInt("radiotemplate.ic_default_art"));
        m_metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap);
        m_mediaSession.setMetadata(m_metadataBuilder.build());
        m_notificationManager.updateNotification();
    }

    public void updateMetaCoverUrl(String url)
    {
        m_metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, url);
        m_mediaSession.setMetadata(m_metadataBuilder.build());
    }

    public void updateMetaRating(boolean isLiked, boolean isDisliked)
    {
        // Liked takes precedence if both flags are true; neither flag gives an unrated thumb
        // rating.
        if (isLiked)
            m_metadataBuilder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newThumbRating(true));
        else if (isDisliked)
            m_metadataBuilder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newThumbRating(false));
        else
            m_metadataBuilder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newUnratedRating(RatingCompat.RATING_THUMB_UP_DOWN));
        m_mediaSession.setMetadata(m_metadataBuilder.build());
    }

    public void updateMetaDuration(double duration)
    {
        // A non-positive duration is stored as -1; 180.4 becomes 180400 ms.
        if (duration > 0)
            m_metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, (long)(duration * 1000));
        else
            m_metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1);

        m_mediaSession.setMetadata(m_metadataBuilder.build());
    }

    public void updateMetaTitle(String title)
    {
        // The same text fills both the title and the display title.
        m_metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        m_metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
        m_mediaSession.setMetadata(m_metadataBuilder.build());
        m_notificationManager.updateNotification();
    }

    public void updateMetaSubTitle(String subtitle)
    {
        m_metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle);
        m_mediaSession.setMetadata(m_metadataBuilder.build());
        m_notificationManager.updateNotification();
    }

    private void updateMediaSessionPlaybackState()
    {
        // Copies the shared state so custom actions are added to a fresh builder each time and
        // never pile up in m_playbackStateBuilder.
        PlaybackStateCompat.Builder builder =  new PlaybackStateCompat.Builder(m_playbackStateBuilder.build());

        if (playerModel.hasLikeFeature()) {
            // Labels and icon ids for the custom actions come from the manifest meta-data.
            builder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(RT_THUMB_UP_ACTION, m_bundle.getString("radiotemplate.label_thumb_up"), m_bundle.getInt("radiotemplate.ic_thumb_up")).build());
        }
        if (playerModel.hasDislikeFeature()) {
            builder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(RT_THUMB_DOWN_ACTION, m_bundle.getString("radiotemplate.label_thumb_down"), m_bundle.getInt("radiotemplate.ic_thumb_down")).build());
        }

        m_mediaSession.setPlaybackState(builder.build());
    }

    /**
     * Implemented on the native side; called once in onCreate.
     */
    private static native void setAudioSessionId(int sessionId);
}
