// Stand-in for Google Cast's CastContext (play-services-cast-framework, not served by any registry here): the app's
// entry to casting, built once per application from the OptionsProvider that the manifest names in the meta-data
// com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME. It holds the session manager and the cast state.
// The stand-in finds no devices: a receiver is there only while a session runs, or when a test publishes a media
// route whose extras name a CastDevice; selecting such a route starts a session on that device. While a session's
// receiver has media, the media notification names it, and a tap on it opens the notification options' target activity.
package com.google.android.gms.cast.framework;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CastContext {
    private static final String OPTIONS_PROVIDER_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    private static final String MEDIA_CHANNEL = "cast_media";
    private static final int MEDIA_NOTIFICATION_ID = 1;

    private static CastContext sharedInstance;

    private final Context appContext;
    private final CastOptions options;
    private final MediaRouter mediaRouter; // the media router keeps only weak references to its routers
    private final SessionManager sessionManager = new SessionManager(this);
    private final List<CastStateListener> castStateListeners = new CopyOnWriteArrayList<>();
    private String receiverApplicationId;
    private int castState = CastState.NO_DEVICES_AVAILABLE;

    private CastContext(Context appContext, CastOptions options) {
        this.appContext = appContext;
        this.options = options;
        this.receiverApplicationId = options.getReceiverApplicationId();
        mediaRouter = MediaRouter.getInstance(appContext);
        mediaRouter.addCallback(getMergedSelector(), new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                if (CastDevice.getFromBundle(route.getExtras()) != null) {
                    sessionManager.startSession(new Intent().putExtras(route.getExtras()));
                }
            }
        });
    }

    /**
     * The CastContext of the application of {@code context}. Throws IllegalStateException when the manifest names no
     * OptionsProvider that can be made.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sharedInstance == null || sharedInstance.appContext != appContext) {
            Bundle metaData;
            try {
                metaData = appContext.getPackageManager()
                        .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            } catch (PackageManager.NameNotFoundException e) {
                metaData = null;
            }
            String providerName = metaData == null ? null : metaData.getString(OPTIONS_PROVIDER_KEY);
            if (providerName == null) {
                throw new IllegalStateException("The manifest names no " + OPTIONS_PROVIDER_KEY);
            }
            OptionsProvider provider;
            try {
                provider = (OptionsProvider) Class.forName(providerName).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("Cannot make the OptionsProvider " + providerName, e);
            }
            sharedInstance = new CastContext(appContext, provider.getCastOptions(appContext));
        }
        return sharedInstance;
    }

    /** The CastContext made so far, or null. */
    public static synchronized CastContext getSharedInstance() {
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public int getCastState() {
        return castState;
    }

    public void addCastStateListener(CastStateListener listener) {
        castStateListeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        castStateListeners.remove(listener);
    }

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }

    public void setReceiverApplicationId(String receiverApplicationId) {
        this.receiverApplicationId = receiverApplicationId;
    }

    /** The media routes of remote playback devices. */
    public MediaRouteSelector getMergedSelector() {
        return new MediaRouteSelector.Builder().addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();
    }

    /** The stand-in leaves volume keys to the app. */
    public boolean onDispatchVolumeKeyEventBeforeJellyBean(KeyEvent event) {
        return false;
    }

    /** The stand-in reports a cast status code as its own reason code. */
    public int getCastReasonCodeForCastStatusCode(int statusCode) {
        return statusCode;
    }

    void setCastState(int state) {
        if (state == castState) {
            return;
        }
        castState = state;
        for (CastStateListener listener : castStateListeners) {
            listener.onCastStateChanged(state);
        }
    }

    void sessionStarted(final CastSession session) {
        session.getRemoteMediaClient().registerCallback(new RemoteMediaClient.Callback() {
            @Override
            public void onMetadataUpdated() {
                showMediaNotification(session.getRemoteMediaClient().getMediaInfo());
            }
        });
    }

    void sessionEnded() {
        NotificationManagerCompat.from(appContext).cancel(MEDIA_NOTIFICATION_ID);
    }

    private void showMediaNotification(MediaInfo mediaInfo) {
        NotificationOptions notificationOptions = options.getCastMediaOptions() == null ? null
                : options.getCastMediaOptions().getNotificationOptions();
        if (mediaInfo == null || notificationOptions == null || notificationOptions.getTargetActivityClassName() == null) {
            return;
        }
        NotificationManagerCompat manager = NotificationManagerCompat.from(appContext);
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(MEDIA_CHANNEL,
                NotificationManagerCompat.IMPORTANCE_LOW).setName("Cast").build());
        Intent target = new Intent().setClassName(appContext, notificationOptions.getTargetActivityClassName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MediaMetadata metadata = mediaInfo.getMetadata();
        manager.notify(MEDIA_NOTIFICATION_ID, new NotificationCompat.Builder(appContext, MEDIA_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(metadata == null ? null : metadata.getString(MediaMetadata.KEY_TITLE))
                .setContentIntent(PendingIntent.getActivity(appContext, 0, target, PendingIntent.FLAG_IMMUTABLE))
                .build());
    }
}
