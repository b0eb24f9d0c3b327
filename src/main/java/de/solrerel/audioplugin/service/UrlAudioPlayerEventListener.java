/*
 * Translates ExoPlayer playback events into calls on a RadioStreamCallback: state changes become
 * the status strings PAUSE, PREPARING, PLAY or OFF, the end of a stream also triggers
 * onCompletion, and player errors become one message passed to onError. The remaining events are
 * only logged.
 */
package de.solrerel.audioplugin.service;

import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * A listener class for ExoPlayer events.
 * <p>
 * Used to inform the {@link RadioStreamCallback} about player status changes and errors.
 */
public class UrlAudioPlayerEventListener implements Player.EventListener {

    private static final String TAG = "RadioPlayerEventListene";
    private final RadioStreamCallback radioCallback;

    public UrlAudioPlayerEventListener(RadioStreamCallback radioCallback) {
        this.radioCallback = radioCallback;
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        Log.d(TAG, "onTracksChanged() called with: trackGroups = [" + trackGroups + "], trackSelections = [" + trackSelections + "]");
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.d(TAG, "onLoadingChanged() called with: isLoading = [" + isLoading + "]");
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        String playerState = getPlayerStateAsString(playbackState);
        String message = getStateForCallback(playWhenReady, playbackState);
        // An unmapped state gives an empty name and also an empty status string, and that empty
        // string is still passed to the callback below.
        if ("".equals(playerState)) Log.d(TAG, "onPlayerStateChanged unconsidered ExoPlayer State " + playbackState);
        Log.d(TAG, "onPlayerStateChanged() called with: playWhenReady = [" + playWhenReady + "], playbackState = [" + playerState + "], stateForCallback = [" + message + "]");
        // At the end of a stream onCompletion runs before the OFF status is reported.
        if (playbackState == ExoPlayer.STATE_ENDED) radioCallback.onCompletion();
        radioCallback.onPlaybackStatusChanged(message);
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Log.d(TAG, "onRepeatModeChanged() called with: repeatMode = [" + repeatMode + "]");
    }

    /**
     * In case of an player exception reported to the {@link RadioStreamCallback}
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.d(TAG, "onPlayerError() called with: error = [" + error + "]");
        String errorString = "";
        // The message names the error type and the cause's message; for example a source failure
        // reaches the callback as "ExoPlayer error TYPE_SOURCE: " followed by the source
        // exception's message, while unlisted types fall back to the exception's own text.
        switch (error.type) {
            case ExoPlaybackException.TYPE_RENDERER:
                errorString = "TYPE_RENDERER: " + error.getRendererException().getMessage();
                break;
            case ExoPlaybackException.TYPE_SOURCE:
                errorString = "TYPE_SOURCE: " + error.getSourceException().getMessage();
                break;
            case ExoPlaybackException.TYPE_UNEXPECTED:
                errorString = "TYPE_UNEXPECTED: " + error.getUnexpectedException().getMessage();
                break;
            default:
                errorString = "Unknown: " + error;
                break;
        }
        Log.e(TAG, "ExoPlayer error: what=" + errorString);
        radioCallback.onError("ExoPlayer error " + errorString);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        if (playbackParameters != null) Log.d(TAG, "onPlaybackParametersChanged() called with: playbackParameters pitch " + playbackParameters.pitch+ " speed " + playbackParameters.speed);
    }

    /**
     * Used for log output only; unknown states give an empty string.
     */
    String getPlayerStateAsString(int playbackState) {
        String state = "";
        switch (playbackState) {
            case ExoPlayer.STATE_IDLE:        state = "STATE_IDLE"; break;
            case ExoPlayer.STATE_BUFFERING:   state = "STATE_BUFFERING"; break;
            case ExoPlayer.STATE_READY:       state = "STATE_READY"; break;
            case ExoPlayer.STATE_ENDED:       state = "STATE_ENDED"; break;
        }
        return state;
    }

    /**
     * Only READY depends on playWhenReady: ready and playing gives PLAY, ready but paused gives
     * PAUSE. IDLE reports PAUSE, BUFFERING reports PREPARING, ENDED reports OFF, and any other
     * value an empty string.
     */
    String getStateForCallback(boolean playWhenReady, int playbackState) {
        String state = "";
        switch (playbackState) {
            case ExoPlayer.STATE_IDLE:        state = "PAUSE"; break;
            case ExoPlayer.STATE_BUFFERING:   state = "PREPARING"; break;
            case ExoPlayer.STATE_READY:       state = playWhenReady ? "PLAY" : "PAUSE"; break;
            case ExoPlayer.STATE_ENDED:       state = "OFF"; break;
        }
        return state;
    }

}
