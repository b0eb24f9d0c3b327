package de.solrerel.audioplugin.service;

import android.util.Log;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;

/**
 * A listener class for {@link AudioRendererEventListener} events.
 * It is used by {@link UrlAudioPlayer}
 */
public class UrlAudioRendererEventListener implements AudioRendererEventListener {

    private static final String TAG = "RadioAudioRendererEvent";

    RadioStreamCallback radioCallback;

    public UrlAudioRendererEventListener(RadioStreamCallback radioCallback) {
        this.radioCallback = radioCallback;
    }

    @Override
    public void onAudioEnabled(DecoderCounters counters) {
        Log.d(TAG, "onAudioEnabled() called with: counters = [" + counters + "]");
    }

    /**
     * Passes each new audio session id to the callback before logging it.
     */
    @Override
    public void onAudioSessionId(int sessionId) {
        radioCallback.onAudioSessionId(sessionId);
        Log.d(TAG, "onAudioSessionId() called with: audioSessionId = [" + sessionId + "]");
    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        Log.d(TAG, "onAudioDecoderInitialized() called with: decoderName = [" + decoderName + "], initializedTimestampMs = [" + initializedTimestampMs + "], initializationDurationMs = [" + initializationDurationMs + "]");
    }

    @Override
    public void onAudioInputFormatChanged(Format format) {
        Log.d(TAG, "onAudioInputFormatChanged() called with: format = [" + format + "]");
    }

    /**
     * Reports "STOP" whenever the audio renderer is disabled.
     */
    @Override
    public void onAudioDisabled(DecoderCounters counters) {
        Log.d(TAG, "onAudioDisabled() called with: counters = [" + counters + "]");
        radioCallback.onPlaybackStatusChanged("STOP");
    }


}
