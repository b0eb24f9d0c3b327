package de.solrerel.audioplugin.service;

/**
 * What the player and its listeners report to the service.
 */
public interface RadioStreamCallback {
    void onCompletion();

    void onPlaybackStatusChanged(String state);

    void onError(String message);

    void onAudioSessionId(int id);
}
