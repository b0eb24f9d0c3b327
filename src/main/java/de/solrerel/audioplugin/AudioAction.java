/*
 * Enumerates the commands and events exchanged with the playback service, each with a derived
 * intent action and extra key.
 */
package de.solrerel.audioplugin;

public enum AudioAction {
  play,
  stop,
  viz,
  setCoverImageIdentifier,
  setTitle,
  setColor,
  getState,
  getPosition,
  getDuration,
  setPosition,
  ntfnPlay,
  ntfnStop,
  onError,
  onStart,
  onKillService,
  onResume,
  onPause,
  onAudioSessionId,
  onVolumeOn;

  public final String ACTION = AudioAction.class.getName() + "." + name();
  public final String EXTRA = ACTION + "_EXTRA";

  public static AudioAction valueOfAction(String action) {
    // Keeps the text after the last dot, so de.solrerel.audioplugin.AudioAction.play yields play;
    // an unknown name makes valueOf throw.
    return valueOf(action.substring(action.lastIndexOf(".") + 1));
  }
}
