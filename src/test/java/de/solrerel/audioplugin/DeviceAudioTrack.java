package de.solrerel.audioplugin;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the device's audio output in the tests: Robolectric's ShadowAudioTrack counts what
 * it is given as played at once, where a device plays it in time. Here the frames written count
 * as played as the clock moves while the track plays, so a stream plays at its own pace.
 */
@Implements(AudioTrack.class)
public class DeviceAudioTrack extends ShadowAudioTrack {
  @RealObject private AudioTrack track;
  private long framesBeforePlay;
  private long playingSinceMs = -1;

  @Implementation
  @Override
  protected void play() {
    super.play();
    playingSinceMs = SystemClock.uptimeMillis();
  }

  @Implementation
  protected void native_pause() {
    framesBeforePlay = framesPlayed();
    playingSinceMs = -1;
  }

  @Implementation
  @Override
  protected int getPlaybackHeadPosition() {
    return (int) Math.min(super.getPlaybackHeadPosition(), framesPlayed());
  }

  private long framesPlayed() {
    if (playingSinceMs < 0) return framesBeforePlay;
    return framesBeforePlay + (SystemClock.uptimeMillis() - playingSinceMs) * track.getSampleRate() / 1000;
  }
}
