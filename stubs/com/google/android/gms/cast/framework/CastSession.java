// Stand-in for Google Cast's CastSession (play-services-cast-framework, not served by any registry here): a session
// with a receiver device. There is no device: the stand-in keeps the messages a sender sends on each namespace, hands a
// test's message to the callback of its namespace, keeps volume and mute, and holds a stand-in RemoteMediaClient.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CastSession {
    private final CastDevice castDevice;
    private final String sessionId;
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();
    private final Map<String, Cast.MessageReceivedCallback> messageCallbacks = new HashMap<>();
    private final Map<String, List<String>> sentMessages = new HashMap<>();
    private final List<Cast.Listener> castListeners = new CopyOnWriteArrayList<>();
    private boolean connected;
    private boolean mute;
    private double volume = 1.0;

    CastSession(CastDevice castDevice, String sessionId) {
        this.castDevice = castDevice;
        this.sessionId = sessionId;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    public String getSessionId() {
        return sessionId;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The stand-in connects and disconnects at once. */
    public boolean isConnecting() {
        return false;
    }

    public boolean isDisconnecting() {
        return false;
    }

    public void sendMessage(String namespace, String message) {
        List<String> messages = sentMessages.get(namespace);
        if (messages == null) {
            messages = new ArrayList<>();
            sentMessages.put(namespace, messages);
        }
        messages.add(message);
    }

    public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) {
        messageCallbacks.put(namespace, callback);
    }

    public void removeMessageReceivedCallbacks(String namespace) {
        messageCallbacks.remove(namespace);
    }

    public void addCastListener(Cast.Listener listener) {
        castListeners.add(listener);
    }

    public void removeCastListener(Cast.Listener listener) {
        castListeners.remove(listener);
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
        volumeChanged();
    }

    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) {
        this.volume = volume;
        volumeChanged();
    }

    // The receiver's side, for tests.

    /** The messages the sender has sent on {@code namespace}, oldest first. */
    public List<String> getSentMessages(String namespace) {
        List<String> messages = sentMessages.get(namespace);
        return messages == null ? new ArrayList<String>() : messages;
    }

    /** The receiver sends {@code message} on {@code namespace}: the callback set for that namespace, if any, gets it. */
    public void receiveMessage(String namespace, String message) {
        Cast.MessageReceivedCallback callback = messageCallbacks.get(namespace);
        if (callback != null) {
            callback.onMessageReceived(castDevice, namespace, message);
        }
    }

    private void volumeChanged() {
        for (Cast.Listener listener : castListeners) {
            listener.onVolumeChanged();
        }
    }
}
