/*
 * Android service that runs every player command. Intents from notification buttons arrive through
 * onStartCommand, and like all other callers they end in the synchronized setAudioAction, which
 * updates the shared MediaMetaData and dispatches to the inner helpers for audio, visualisation
 * and the notification. onCreate wires up these helpers; until it has run, setAudioAction only
 * stores the callback context and message. Replies go back through CallbackResponse using the last
 * non-null callback context and message. RadioCallback receives player events, records the playing
 * state that gates stream restarts and visualisation, forwards state changes, and treats an error
 * like onKillService.
 */
package de.solrerel.audioplugin.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.solrerel.audioplugin.AudioAction;
import de.solrerel.audioplugin.CallbackResponse;

import org.apache.cordova.CallbackContext;

/**
 * Core class.
 */
@SuppressWarnings("WeakerAccess")
public class PluginExecutor extends BoundService {
    private static final String TAG = "PluginExecutor";

    boolean activityIsInBackground;
    LockScreenAudioControls lockScreenAudioControls;
    AudioControls cntrAudio;
    VizControls cntrViz;
    VolumeChangeReceiver volumeChangeReceiver;
    /**
     * Passed to SpectrumVisualizer by VizControls, which reaches it as the outer instance.
     */
    PluginExecutor service;
    RadioCallback radioCallback;

    private boolean init = false;

    private CallbackContext callbackContext; // reference to cordova to receive Messages Receiver.receiveServiceReply()
    private String callbackMessage;

    @Override
    public void onCreate() {
        super.onCreate();
        service = this;

        // AudioControls creates radioCallback in its constructor, which VizControls and the
        // playback checks read later.
        cntrAudio = new AudioControls(this.getApplicationContext());
        lockScreenAudioControls = new LockScreenAudioControls(this);
        cntrViz = new VizControls();
        volumeChangeReceiver = new VolumeChangeReceiver(this);
        activityIsInBackground = false;

        init = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand() called with: intent = [" + intent + "], flags = [" + flags + "], startId = [" + startId + "]");
        // Without an intent, the command is treated as a kill: the notification, the player and
        // the visualiser are torn down.
        AudioAction audioAction = AudioAction.onKillService;
        if (intent != null) {
            audioAction = AudioAction.valueOfAction(intent.getAction());
        }
        setAudioAction(audioAction, "", null, null);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Run the action!
     *
     * @param audioAction     action wanted!
     * @param value           to be parsed from String
     * @param callbackContext to cordova layer, or null
     */
    @Override
    public synchronized void setAudioAction(AudioAction audioAction, String value, CallbackContext callbackContext, String callbackMessage) {
        // The context and message are stored before the init check, and a null never clears them,
        // so later replies and player events keep the last ones supplied.
        if (callbackContext != null) {
            this.callbackContext = callbackContext;
        }
        if (callbackMessage != null) {
            this.callbackMessage = callbackMessage;
        }
        if (!init) return;

        // The frequently polled getPosition and getDuration are left out of the verbose log.
        if (!AudioAction.getPosition.equals(audioAction) && !AudioAction.getDuration.equals(audioAction)) {
            Log.v(TAG, "-in-> " + audioAction.name() + " " + value);
        }

        MediaMetaData mediaMetaData = MediaMetaData.getInstance();
        switch (audioAction) {

            case play:
                // The URL is stored first because AudioControls.play reads it from MediaMetaData.
                mediaMetaData.setUrl(value);
                playAction(audioAction);
                break;
            case ntfnPlay:
                // Resumes whatever URL MediaMetaData already holds.
                playAction(audioAction);
                break;
            case stop:
                stopAction(audioAction);
                break;
            case ntfnStop:
                stopAction(audioAction);
                break;
            case viz:
                // Boolean.valueOf returns true only for "true" in any letter case; any other value
                // switches visualisation off.
                mediaMetaData.setVisualisation(Boolean.valueOf(value));
                if (mediaMetaData.isVisualisation()) cntrAudio.sendAudioSessionId();
                cntrViz.requestViz();
                break;

            case setColor:
                mediaMetaData.setColor(value);
                break;
            case setCoverImageIdentifier:
                mediaMetaData.setImageIdentifier(value);
                break;
            case setTitle:
                mediaMetaData.setTitle(value);
                break;
            case getState:
                CallbackResponse.receiveServiceReply(AudioAction.getState, cntrAudio.getState(), this.callbackContext, this.callbackMessage);
                break;
            case getPosition:
                CallbackResponse.receiveServiceReply(AudioAction.getPosition, cntrAudio.getPosition(), this.callbackContext, this.callbackMessage);
                break;
            case getDuration:
                CallbackResponse.receiveServiceReply(AudioAction.getDuration, cntrAudio.getDuration(), this.callbackContext, this.callbackMessage);
                break;
            case setPosition:
                // A value that is not numeric makes Long.valueOf throw NumberFormatException,
                // which is not caught here.
                long position = Long.valueOf(value);
                cntrAudio.setPosition(position);
                break;

            case onResume:
                activityIsInBackground = false;
                cntrAudio.sendAudioSessionId();
                cntrViz.requestViz();
                break;
            case onPause:
                activityIsInBackground = true;
                // Visualisation is switched off here and onResume does not switch it back on, so
                // after a pause and resume requestViz keeps it disabled until a viz action sends
                // true.
                mediaMetaData.setVisualisation(false);
                cntrViz.disable();
                break;
            case onKillService:
                lockScreenAudioControls.destroy();
                cntrAudio.stop();
                cntrViz.destroy();
                try {
                    // Throws IllegalArgumentException when the receiver is not registered;
                    // ignoring it lets repeated kills, such as one from onError, pass.
                    unregisterReceiver(volumeChangeReceiver);
                } catch (IllegalArgumentException ignored) {
                }
                break;
            case onVolumeOn:
                cntrViz.requestViz();
                break;
            default:
                break;
        }
    }

    private void playAction(AudioAction audioAction) {
        Log.d(TAG, "playAction() called with: action = [" + audioAction + "]");
        // Records play even for ntfnPlay, so the stored state carries no information about the
        // source.
        MediaMetaData.getInstance().setNotificationPlayPauseState(AudioAction.play);
        // The notification is updated before the player starts, and it is skipped when no URL is
        // set.
        lockScreenAudioControls.updateNotification(audioAction);
        cntrAudio.play();
    }

    /**
     * Pauses rather than releases, so the stream stays loaded for a later ntfnPlay.
     */
    private void stopAction(AudioAction audioAction) {
        Log.d(TAG, "stopAction() called with: action = [" + audioAction + "]");
        MediaMetaData.getInstance().setNotificationPlayPauseState(AudioAction.stop);
        MediaMetaData.getInstance().setVisualisation(false);
        lockScreenAudioControls.updateNotification(audioAction);
        cntrViz.disable();
        cntrAudio.pause();
    }

    /**
     * pass the spectrum back to the cordova layer
     *
     * @param action   action to reply with
     * @param response the spectrum as string
     */
    public void sendSpectrum(AudioAction action, String response) {
        CallbackResponse.receiveServiceReply(action, response, callbackContext, callbackMessage);
    }

    /**
     * control audio
     */
    private class AudioControls {
        UrlAudioPlayer player;
        String currentUrl;

        /**
         * An id of 0 means no session exists yet, so a known id is never overwritten with 0.
         */
        void sendAudioSessionId() {
            int audioSessionId = player.getAudioSessionId();
            if (audioSessionId != 0) {
                MediaMetaData.getInstance().setAudioSessionId(audioSessionId);
            }
        }

        AudioControls(Context context) {
            radioCallback = new RadioCallback();
            player = new UrlAudioPlayer(context, radioCallback);
        }

        /**
         * Reloads the stream when the URL changed, when the last state was STOP or OFF, or when
         * the audio is not on demand, so a live stream always restarts. A paused on-demand track
         * with the same URL only resumes. currentUrl starts null, so the first play always loads.
         */
        void play() {
            if (player.isUndefined()) {
                player.initializePlayer();
            }

            String newUrl = MediaMetaData.getInstance().getUrl();

            if (!newUrl.equals(currentUrl)
                    || radioCallback.isStopped()
                    || !player.isOnDemandAudio()) {
                player.setPlayWhenReady(false);
                player.playStream(newUrl);
            }
            player.setPlayWhenReady(true);

            currentUrl = newUrl;
        }

        void stop() {
            if (player.isUndefined()) return;
            // After a release, the next play reinitialises the player through isUndefined.
            player.releasePlayer();
        }


        void pause() {
            player.setPlayWhenReady(false);
        }

        void setPosition(long position) {
            player.setPosition(position);
        }

        String getPosition() {
            return player.getPosition();
        }

        String getDuration() {
            return player.getDuration();
        }

        String getState() {
            // Any state other than playing, including stopped, is reported as PAUSE.
            if (player.isPlaying()) {
                return "PLAY";
            }
            return "PAUSE";
        }
    }

    /**
     * Control visualisation
     */
    class VizControls {
        SpectrumVisualizer viz;

        /**
         * Disables the visualiser when there is no session id, when playback is paused or stopped,
         * or when the activity is in the background. Otherwise it creates the visualiser once and
         * starts it only if visualisation is requested and not already running.
         */
        void requestViz() {
            // -> SpectrumVisualizer
            MediaMetaData mediaMetaData = MediaMetaData.getInstance();
            int audioSessionId = mediaMetaData.getAudioSessionId();
            if (audioSessionId == 0) {
                Log.d(TAG, "requestViz() called audio session id is unset");
                disable();
                return;
            }
            if (radioCallback.isPaused()) {
                Log.d(TAG, "requestViz() called audio is stopped");
                disable();
                return;
            }
            if (activityIsInBackground) {
                Log.d(TAG, "requestViz() called activity is in background");
                disable();
                return;
            }
            if (viz == null) {
                viz = new SpectrumVisualizer(service);
            }

            if (mediaMetaData.isVisualisation()) {
                if (viz.isVisualizing()) return;
                //audio session id is known -> start visualization
                viz.setExecutor(service);
                viz.setupVisualizer(audioSessionId);
                viz.enableVisualizer();
            } else {
                viz.disableVisualizer();
            }
        }

        void disable() {
            if (viz == null) return;
            viz.disableVisualizer();
        }

        void destroy() {
            if (viz == null) return;
            viz.destroy();
        }
    }

    /**
     * inform main thread on radio stream events
     */
    private class RadioCallback implements RadioStreamCallback {
        String playingState;

        /**
         * Before the first status event playingState is null, so both checks return false.
         */
        boolean isStopped() {
            return "STOP".equals(playingState)
                    || "OFF".equals(playingState);
        }

        public boolean isPaused() {
            return "STOP".equals(playingState)
                    || "PAUSE".equals(playingState);
        }

        @Override
        public void onCompletion() {
            Log.d(TAG, "onCompletion() called");
            // Swaps the button to play and reports OFF. playingState itself changes only through
            // onPlaybackStatusChanged and onError.
            lockScreenAudioControls.updateNotification(AudioAction.stop);
            CallbackResponse.receiveServiceReply(AudioAction.getState, "OFF", callbackContext, callbackMessage);
        }

        @Override
        public void onPlaybackStatusChanged(String state) {
            playingState = state;

            Log.d(TAG, "onPlaybackStatusChanged() called with: state = [" + state + "]");
            CallbackResponse.receiveServiceReply(AudioAction.getState, state, callbackContext, callbackMessage);
            if ("PLAY".equals(state)) {
                // Reentrant call under the same lock, so the duration is sent right after playback
                // starts.
                setAudioAction(AudioAction.getDuration, "", callbackContext, callbackMessage);
            }
        }

        @Override
        public void onError(String message) {
            String state = "STOP";
            playingState = state;
            Log.w(TAG, "onError() called " + message);
            CallbackResponse.receiveServiceReply(AudioAction.getState, state, callbackContext, callbackMessage);
            // The null arguments leave the stored callback context and message unchanged, so
            // replies still reach the last caller.
            setAudioAction(AudioAction.onKillService, "", null, null);
        }

        @Override
        public void onAudioSessionId(int id) {
            Log.d(TAG, "onAudioSessionId() called with: id = [" + id + "]");
            // The id is stored before requestViz, because that method reads it from MediaMetaData.
            MediaMetaData.getInstance().setAudioSessionId(id);
            cntrViz.requestViz();
        }
    }
}
