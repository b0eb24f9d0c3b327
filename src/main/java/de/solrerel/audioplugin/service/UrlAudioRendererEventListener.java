/*
 * Receives audio renderer events from ExoPlayer and passes two of them on to a
 * RadioStreamCallback: a new audio session id, and the disabling of audio output, reported as
 * STOP. Each AnalyticsListener overload, which carries an extra EventTime, delegates to the
 * matching method without it, so both routes behave the same; the other events are only logged.
 */
package de.solrerel.audioplugin.service;

import android.util.Log;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;

/**
 * A listener class for {@link AudioRendererEventListener} events.
 * It is used by {@link UrlAudioPlayer}, whose player reports them as {@link AnalyticsListener}
 * events.
 */
public class UrlAudioRendererEventListener implements AudioRendererEventListener, AnalyticsListener {

    private static final String TAG = "RadioAudioRendererEvent";

    RadioStreamCallback radioCallback;

    public UrlAudioRendererEventListener(RadioStreamCallback radioCallback) {
        this.radioCallback = radioCallback;
    }

    @Override
    public void onAudioEnabled(DecoderCounters counters) {
        Log.d(TAG, "onAudioEnabled() called with: counters = [" + counters + "]");
    }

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

    @Override
    public void onAudioDisabled(DecoderCounters counters) {
        Log.d(TAG, "onAudioDisabled() called with: counters = [" + counters + "]");
        // STOP is reported each time the audio renderer is disabled.
        radioCallback.onPlaybackStatusChanged("STOP");
    }

    @Override
    public void onAudioEnabled(EventTime eventTime, DecoderCounters counters) {
        onAudioEnabled(counters);
    }

    @Override
    public void onAudioSessionIdChanged(EventTime eventTime, int audioSessionId) {
        // The EventTime is dropped and only the session id is passed on.
        onAudioSessionId(audioSessionId);
    }

    @Override
    public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        onAudioDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
    }

    @Override
    public void onAudioInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
        onAudioInputFormatChanged(format);
    }

    @Override
    public void onAudioDisabled(EventTime eventTime, DecoderCounters counters) {
        onAudioDisabled(counters);
    }
}
