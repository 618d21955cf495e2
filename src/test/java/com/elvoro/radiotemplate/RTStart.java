/*
 * Gives the tests two helpers: idle(), which runs queued main-looper work, and browse(), which
 * reads RTService's browse tree through a real MediaBrowserCompat. start() creates the service,
 * browses it, starts it and prints the session state and the notification.
 */
package com.elvoro.radiotemplate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import androidx.media.MediaBrowserServiceCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

// The README's start: RTService in Robolectric, its host here. Its name keeps it out of the tests.
@RunWith(RobolectricTestRunner.class)
public class RTStart
{
    static void idle()
    {
        // Runs what is queued now; it does not advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Map<String, List<MediaItem>> browse(RTService service, String... parentIds)
    {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, RTService.class);
        // Registers the service's own binder under its component name, so the browser's bind
        // reaches this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // Connecting completes only when the looper runs.
        idle();
        Map<String, List<MediaItem>> loaded = new HashMap<>();
        for (String id : parentIds) {
            browser.subscribe(id, new MediaBrowserCompat.SubscriptionCallback()
            {
                @Override
                public void onChildrenLoaded(String parentId, List<MediaItem> children)
                {
                    loaded.put(parentId, children);
                }
            });
        }
        // Subscriptions deliver children on the looper; a parent whose children did not arrive by
        // now is missing from the map.
        idle();
        return loaded;
    }

    @Test
    public void start()
    {
        // A one-hour stream that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ServiceController<RTService> controller = Robolectric.buildService(RTService.class).create();
        RTService service = controller.get();
        System.out.println(browse(service, "root", "music"));
        // startCommand followed by idle lets preparation finish before the state is printed.
        controller.startCommand(0, 1);
        idle();
        System.out.println(service.m_mediaSession.getController().getPlaybackState());
        System.out.println(shadowOf(service).getLastForegroundNotification().extras);
    }
}
