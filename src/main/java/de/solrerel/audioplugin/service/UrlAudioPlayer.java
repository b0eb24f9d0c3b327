package de.solrerel.audioplugin.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.concurrent.TimeUnit;

/**
 * A wrapper class for ExoPlayer's SimpleExoPlayer. This class holds a SimpleExoPlayer instance.
 */
public class UrlAudioPlayer {

    private static final String TAG = "UrlAudioPlayer";

    final Context context;

    private SimpleExoPlayer player;
    private boolean playWhenReady = false;

    private final WifiManager.WifiLock wifiLock;
    private final PowerManager.WakeLock wakeLock;

    // Callback handed to the player event listeners
    private final RadioStreamCallback radioCallback;

    /**
     * Both locks are created once here and reused for every stream.
     */
    public UrlAudioPlayer(Context context, RadioStreamCallback callback) {
        this.context = context;
        radioCallback = callback;
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,"UrlAudioPlayer-WiFi");
        PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"UrlAudioPlayer-PoWer");
    }

    /**
     * Create a new Player instance if not already initialized before. Its event and analytics listeners are set.
     */
    void initializePlayer() {
        if ( isUndefined() ) {
            player = new SimpleExoPlayer.Builder(context).build();
            // Applies a play request made before the player existed.
            player.setPlayWhenReady(playWhenReady);
            initializeEventListener();
        }
    }

    /**
     * Set up new event listner for player events. Will be called after set player.
     */
    void initializeEventListener() {
        if ( isUndefined() ) return;

        // Set up UrlAudioPlayerEventListener which uses the RadioStreamCallback
        // to report errors and status changes
        player.addListener(new UrlAudioPlayerEventListener(radioCallback));
        // Listener for audio events.
        player.addAnalyticsListener(new UrlAudioRendererEventListener(radioCallback));
        // The player reports its audio session id only when one is set, so a new one is set.
        player.setAudioSessionId(C.AUDIO_SESSION_ID_UNSET);
    }

    /**
     * Create the buffer and start playing from the given url.
     * @param url URL of the mp3 stream.
     */
    void playStream(String url) {
        // Releasing before each acquire keeps each lock held at most once, so releasePlayer's
        // single release is enough.
        if (wifiLock.isHeld()) wifiLock.release();
        if (wakeLock.isHeld()) wakeLock.release();
        // locks are released, but nothing is played without an url
        if ( url == null ) {
            return;
        }
        if ( this.isUndefined() ) {
            initializePlayer();
        }
        MediaSource dms = buildMediaSource(Uri.parse(url));
        // Resets the position to the start while keeping the player state.
        player.prepare(dms, true, false);
        wifiLock.acquire();
        wakeLock.acquire();
        Log.d(TAG, "playStream: "+ ( wifiLock.isHeld() ? "wifiLocked " : "wifiStoppable ") + ( wakeLock.isHeld() ? "wakeLocked " : "wakeStoppable ") + url);
    }

    /**
     * ExoPlayer doc: "The player does not advance its position or render media during buffering."
     */
    void setPlayWhenReady(boolean value) {
        if (playWhenReady == value ) return;
        playWhenReady = value;
        // The value is still stored so that initializePlayer can apply it later.
        if ( isUndefined() ) return;
        player.setPlayWhenReady(playWhenReady);
    }


    void releasePlayer() {
        if (this.isUndefined()) return;
        player.release();
        player = null;
        if (wifiLock.isHeld()) wifiLock.release();
        if (wakeLock.isHeld()) wakeLock.release();
    }

    /**
     * Returns 0 without a player or when playback is not requested. It also copies the player's
     * play-when-ready flag into the field.
     */
    int getAudioSessionId() {
        if (this.isUndefined()) return 0;
        int session = 0;
        if ( playWhenReady = player.getPlayWhenReady() ) {
            session = player.getAudioSessionId();
        }
        Log.d(TAG, "sendAudioSessionId: " + session);
        return session;
    }

    /**
     * Builds a media source to be used by the media player (SimpleExoPlayer)
     */
    MediaSource buildMediaSource(Uri uri) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            Log.d(TAG, "buildMediaSource() " + info.packageName);
            // Uses the app's "app_name" string resource as the HTTP user agent.
            int stringId = context.getResources().getIdentifier( "app_name", "string", info.packageName);
            // the app name is used as user agent
            String userAgent = context.getString(stringId);
            Log.d(TAG, "buildMediaSource() " + userAgent);
            return new ProgressiveMediaSource.Factory(
                    new DefaultDataSourceFactory(context, userAgent),
                    new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(uri));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "LockScreenAudioControls: can not read Notification id", e);
            return null;
        }
    }

    boolean isUndefined() {
        return player == null;
    }

    /**
     * Needs an existing player. The position is in seconds and is ignored for non-seekable
     * streams.
     */
    void setPosition(long position) {
        if (player.isCurrentWindowSeekable()) {
            player.seekTo(TimeUnit.SECONDS.toMillis(position));
        }
    }

    /**
     * Returns whole seconds as text, or an empty string when the stream cannot be seeked.
     */
    String getPosition() {
        if (player.isCurrentWindowSeekable()) {
            return "" + TimeUnit.MILLISECONDS.toSeconds(player.getCurrentPosition());
        }
        return "";
    }

    String getDuration() {
        if (player.isCurrentWindowSeekable()) {
            return "" + TimeUnit.MILLISECONDS.toSeconds(player.getDuration());
        }
        return "";
    }

    boolean isOnDemandAudio() {
        return player.isCurrentWindowSeekable();
    }

    boolean isPlaying() {
        return playWhenReady && ExoPlayer.STATE_READY == player.getPlaybackState();
    }



}
