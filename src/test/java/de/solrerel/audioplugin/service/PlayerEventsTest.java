/*
 * Drives UrlAudioPlayerEventListener and VolumeChangeReceiver directly, without a player or a
 * running service. The first test records what the listener forwards to a RadioStreamCallback for
 * each player state. The second sends volume broadcasts and reads which service intent, if any,
 * the receiver starts.
 */
package de.solrerel.audioplugin.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.exoplayer2.Player;

import de.solrerel.audioplugin.RunningApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How player and volume events become the service's states and actions. */
@RunWith(RobolectricTestRunner.class)
public class PlayerEventsTest {

  @Test
  public void playerStatesMapToCallbackStates() {
    List<String> states = new ArrayList<>();
    UrlAudioPlayerEventListener listener = new UrlAudioPlayerEventListener(new RadioStreamCallback() {
      @Override
      public void onCompletion() {
        states.add("completion");
      }

      @Override
      public void onPlaybackStatusChanged(String state) {
        states.add(state);
      }

      @Override
      public void onError(String message) {
      }

      @Override
      public void onAudioSessionId(int id) {
      }
    });
    // IDLE reports PAUSE even with playWhenReady true; READY turns into PLAY or PAUSE depending on
    // playWhenReady.
    listener.onPlayerStateChanged(true, Player.STATE_IDLE);
    listener.onPlayerStateChanged(true, Player.STATE_BUFFERING);
    listener.onPlayerStateChanged(true, Player.STATE_READY);
    listener.onPlayerStateChanged(false, Player.STATE_READY);
    // ENDED calls onCompletion and then reports OFF, which is why it adds two entries.
    listener.onPlayerStateChanged(true, Player.STATE_ENDED);
    // A state number the listener does not know is reported as an empty string.
    listener.onPlayerStateChanged(true, 42);
    assertEquals(Arrays.asList("PAUSE", "PREPARING", "PLAY", "PAUSE", "completion", "OFF", ""), states);
  }

  @Test
  public void onlyAVolumeRisingFromZeroStartsTheService() {
    Application application = RuntimeEnvironment.getApplication();
    new VolumeChangeReceiver(application);
    // The first 4 has no zero before it, and 0 after 4 or after 0 is no rise, so none of these
    // starts anything.
    for (int volume : new int[] {4, 0, 0}) {
      RunningApp.volume(application, volume);
      assertEquals(null, shadowOf(application).getNextStartedService());
    }
    // 0 to 4 is the rise that starts the service with onVolumeOn.
    RunningApp.volume(application, 4);
    Intent started = shadowOf(application).getNextStartedService();
    assertEquals("de.solrerel.audioplugin.AudioAction.onVolumeOn", started.getAction());
    // Staying at 4 is no rise, so nothing more is started.
    RunningApp.volume(application, 4);
    assertEquals(null, shadowOf(application).getNextStartedService());
  }
}
