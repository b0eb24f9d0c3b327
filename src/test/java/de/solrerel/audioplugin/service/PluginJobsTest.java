/*
 * Runs each plugin action against a RunningApp that streams WAV files from a local server.
 * DeviceAudioTrack makes those streams play in time, and DeviceVisualizer lets a Visualizer be
 * built. Tests send actions with app.send. Then app.await advances the main looper until the
 * expected JSON shows up in the Replies of a play call, which keeps receiving state, position,
 * duration and spectrum replies. Notifications, the visualizer and started services are read back
 * through Robolectric shadows and reflection.
 */
package de.solrerel.audioplugin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.audiofx.Visualizer;

import de.solrerel.audioplugin.AudioAction;
import de.solrerel.audioplugin.DeviceAudioTrack;
import de.solrerel.audioplugin.RunningApp;
import de.solrerel.audioplugin.RunningApp.Replies;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * One test a job of the plugin, then the rules of its callbacks: actions sent as the web layer
 * sends them to the running app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceAudioTrack.class, DeviceVisualizer.class})
public class PluginJobsTest {
  // State replies as the exact JSON strings that Replies.messages holds.
  private static final String PREPARING = "{\"state\":\"PREPARING\"}";
  private static final String PLAY = "{\"state\":\"PLAY\"}";
  private static final String PAUSE = "{\"state\":\"PAUSE\"}";
  private static final String OFF = "{\"state\":\"OFF\"}";
  private static final String STOP = "{\"state\":\"STOP\"}";

  private RunningApp app;

  @Before
  public void start() throws Exception {
    // A fresh app for each test; RunningApp also resets MediaMetaData, so no title or cover
    // carries over.
    app = new RunningApp();
  }

  @After
  public void close() {
    app.close();
  }

  @Test
  public void playStreamsTheUrlToItsEndWithAForegroundNotification() throws Exception {
    Replies play = app.send("play", app.url("/short.wav"));
    // By the time PREPARING arrives, the service already shows its foreground notification.
    app.await("PREPARING", () -> play.has(PREPARING));
    Notification notification = notification();
    // The default title, with the pause button because the stream is starting.
    assertEquals("NDR", title(notification));
    assertEquals("Pause", button());
    assertEquals(Notification.VISIBILITY_PUBLIC, notification.visibility);

    // The four-second file ends on its own, and its end shows as OFF.
    app.await("the end of the stream", () -> play.has(OFF));
    List<String> replies = play.messages();
    assertEquals(PREPARING, replies.get(0));
    // The duration of SHORT_SECONDS comes after PLAY and before OFF.
    assertTrue(replies.indexOf(PLAY) < replies.indexOf("{\"duration\":\"" + RunningApp.SHORT_SECONDS + "\"}"));
    assertTrue(replies.indexOf("{\"duration\":\"" + RunningApp.SHORT_SECONDS + "\"}") < replies.indexOf(OFF));
  }

  @Test
  public void stopPausesTheStreamAndTheVisualisation() throws Exception {
    Replies play = visualising();
    // Every FFT pair is (3, 4), a magnitude of 5, which is not silence and so yields a spectrum
    // reply.
    capture(3, 4);
    app.await("the spectrum", () -> spectrum(play) != null);

    // stop's result is awaited in the play callback, not in the Replies that stop itself returns.
    app.send("stop");
    app.await("PAUSE", () -> play.has(PAUSE));
    assertEquals("Play", button());
    assertFalse(visualizerEnabled());
  }

  @Test
  public void stateAndPositionOfASeekableStream() throws Exception {
    Replies play = playing();
    // getState answers through the play callback too; a second PLAY after the first shows that it
    // answered.
    app.send("getState");
    app.await("the state while playing", () -> play.messages().lastIndexOf(PLAY) > play.messages().indexOf(PLAY));

    app.send("stop");
    app.await("PAUSE", () -> play.has(PAUSE));
    app.send("getState");
    app.await("the state while paused", () -> play.messages().lastIndexOf(PAUSE) > play.messages().indexOf(PAUSE));
    app.send("getPosition");
    // Paused at the start of the hour-long stream, the position reads 0.
    app.await("the position", () -> play.has("{\"position\":\"0\"}"));

    // Only the following getPosition is awaited; a position of 3 there shows the seek took effect.
    app.send("setPosition", "3");
    app.send("getPosition");
    app.await("the new position", () -> play.has("{\"position\":\"3\"}"));
    app.send("getDuration");
    // lastIndexOf after PAUSE demands a duration reply of 3600 that arrives after the stop, not
    // just any earlier one.
    app.await("the duration", () -> play.messages().lastIndexOf("{\"duration\":\"3600\"}") > play.messages().indexOf(PAUSE));
  }

  @Test
  public void titleAndCoverShowInTheNotification() throws Exception {
    for (String[] action : new String[][] {
      {"setTitle", "NDR Info Nachrichten"}, {"setCoverImageIdentifier", "notification-btn-play"}, {"setColor", "#ff0000"}}) {
      Replies replies = app.send(action[0], action[1]);
      assertEquals(PluginResult.Status.OK.ordinal(), replies.results.get(0).getStatus());
    }
    playing();
    assertEquals("NDR Info Nachrichten", title(notification()));
    // coverColour tells the cover bitmaps apart by their centre pixel.
    assertEquals(0xff2e9d3a, coverColour());

    // a new cover while the state stays: the notification keeps its button
    app.send("setCoverImageIdentifier", "ndr-fallback");
    // A second play of the same stream while it plays; only the notification is checked, not a
    // reply.
    app.send("play", app.streamUrl());
    assertEquals(0xff332299, coverColour());
    assertEquals("Pause", button());

    // An unknown cover name leaves the fallback image in place, seen once stop rebuilds the
    // notification with Play.
    app.send("setCoverImageIdentifier", "no-such-cover");
    app.send("stop");
    app.await("the notification with play", () -> "Play".equals(button()));
    assertEquals(0xff332299, coverColour());
  }

  @Test
  public void vizSendsTheSpectrumWhileTheSoundPlaysInFront() throws Exception {
    Replies play = visualising();

    capture(3, 4);
    app.await("the spectrum", () -> spectrum(play) != null);
    JSONArray spectrum = spectrum(play);
    // Both the length and the last value follow from the uniform (3, 4) capture.
    assertEquals(45, spectrum.length());
    assertEquals(13.98, spectrum.getDouble(44), 0.01);

    // Pausing the activity disables the visualizer, and viz asked in the background only sets the
    // MediaMetaData flag until the activity resumes.
    app.activity.pause();
    app.await("the visualizer to stop", () -> !visualizerEnabled());
    app.send("viz", "true");
    app.await("viz in the background", () -> MediaMetaData.getInstance().isVisualisation());
    assertFalse(visualizerEnabled());
    app.activity.resume();
    app.await("the visualizer after resume", this::visualizerEnabled);

    // (1, 0) is 0 dB: silence; the ninth silent capture switches it off
    for (int i = 0; i < 8; i++) capture(1, 0);
    assertTrue(visualizerEnabled());
    capture(1, 0);
    assertFalse(visualizerEnabled());
  }

  @Test
  public void vizAskedBeforePlayStartsWithThePlayersAudioSession() throws Exception {
    // viz before any play sets the flag, but no visualizer is enabled until play brings the
    // player's audio session.
    app.send("viz", "true");
    app.await("viz", () -> MediaMetaData.getInstance().isVisualisation());
    assertFalse(visualizerEnabled());
    app.send("play", app.streamUrl());
    app.await("the visualizer", this::visualizerEnabled);
  }

  @Test
  public void notificationButtonsPauseAndResumeTheStream() throws Exception {
    Replies play = playing();
    // actions[0] is the single button checked here; while playing, it carries ntfnStop, and
    // deliver hands its intent to onStartCommand.
    assertEquals(AudioAction.ntfnStop, deliver(notification().actions[0].actionIntent));
    app.await("PAUSE", () -> play.has(PAUSE));
    assertEquals("Play", button());

    // Once paused, the same button carries ntfnPlay and resumes the stream.
    assertEquals(AudioAction.ntfnPlay, deliver(notification().actions[0].actionIntent));
    app.await("PLAY again", () -> play.messages().lastIndexOf(PLAY) > play.messages().indexOf(PAUSE));
    assertEquals("Pause", button());
  }

  @Test
  public void volumeRisingFromZeroBringsTheSpectrumBack() throws Exception {
    Replies play = visualising();
    // Nine captures of (0, 0) switch the visualizer off, as nine silent captures do in the viz
    // test.
    for (int i = 0; i < 9; i++) capture(0, 0);
    assertFalse(visualizerEnabled());

    // 0 then 5 is a rise from zero, so the receiver starts the service with onVolumeOn, which the
    // test delivers to onStartCommand.
    RunningApp.volume(app.application, 0);
    RunningApp.volume(app.application, 5);
    Intent started = shadowOf(app.application).getNextStartedService();
    assertEquals(AudioAction.onVolumeOn.ACTION, started.getAction());
    app.service.onStartCommand(started, 0, 1);
    assertTrue(visualizerEnabled());
    capture(3, 4);
    app.await("the spectrum", () -> spectrum(play) != null);
  }

  @Test
  public void aFailingStreamStopsAndTearsTheServiceDown() throws Exception {
    // The server answers 404 for /missing.wav; the service then reports STOP, drops every
    // notification and releases its wake lock.
    Replies play = app.send("play", app.url("/missing.wav"));
    app.await("STOP", () -> play.has(STOP));
    assertTrue(notifications().isEmpty());
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void activityStartAndDestroy() throws Exception {
    Replies play = playing();
    // Restarting the activity sends the play callback a message naming
    // AudiovisualizationController, but keeps the callback open.
    app.activity.pause().stop().start();
    assertTrue(play.has("\"AudiovisualizationController\""));
    assertFalse(play.isFinished());

    // One binding while the activity lives; destroying it unbinds, clears the notifications and
    // stops PluginExecutor.
    assertEquals(1, shadowOf(app.application).getBoundServiceConnections().size());
    app.activity.resume().pause().stop().destroy();
    assertTrue(notifications().isEmpty());
    assertTrue(shadowOf(app.application).getBoundServiceConnections().isEmpty());
    assertEquals(PluginExecutor.class.getName(),
                 shadowOf(app.application).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void unknownActionsFailAndMissingArgumentsAreEmpty() throws Exception {
    // For an unknown action, execute returns false and replies ERROR with the message as a JSON
    // string.
    Replies unknown = app.send("rewind");
    assertFalse(unknown.executed);
    assertEquals(PluginResult.Status.ERROR.ordinal(), unknown.results.get(0).getStatus());
    assertEquals("\"Unknown action rewind\"", unknown.results.get(0).getMessage());

    app.send("setTitle", "NDR Info");
    app.await("the title", () -> "NDR Info".equals(MediaMetaData.getInstance().getTitle()));
    // setTitle with no argument still executes, taking the title as empty, so the title falls back
    // to the default.
    assertTrue(app.send("setTitle").executed);
    app.await("the empty title", () -> MediaMetaData.Default.title.equals(MediaMetaData.getInstance().getTitle()));
  }

  @Test
  public void repliesGoToTheLatestPlayAndWithoutOneToGetState() throws Exception {
    // With no play callback yet, getState answers through its own callback.
    Replies state = app.send("getState");
    app.await("the state", () -> state.has(PAUSE));

    Replies first = playing();
    // A second play ends the first play's callback with a final OK, and later replies go to the
    // second.
    Replies second = app.send("play", app.url("/short.wav"));
    assertTrue(first.isFinished());
    assertEquals("\"OK\"", first.messages().get(first.messages().size() - 1));

    // the first stream's audio renderer is disabled before the second one plays
    app.await("PLAY", () -> second.has(PLAY));
    List<String> replies = second.messages();
    assertTrue(replies.contains(STOP));
    // The second callback therefore sees STOP before its own PLAY.
    assertTrue(replies.indexOf(STOP) < replies.indexOf(PLAY));
  }

  private Replies playing() throws Exception {
    Replies play = app.send("play", app.streamUrl());
    app.await("PLAY", () -> play.has(PLAY));
    return play;
  }

  private Replies visualising() throws Exception {
    Replies play = playing();
    app.send("viz", "true");
    app.await("the visualizer", this::visualizerEnabled);
    return play;
  }

  private Notification notification() {
    // The notification the service last passed to startForeground.
    return shadowOf(app.service).getLastForegroundNotification();
  }

  private List<Notification> notifications() {
    return shadowOf((NotificationManager) app.application.getSystemService(Context.NOTIFICATION_SERVICE))
      .getAllNotifications();
  }

  private static String title(Notification notification) {
    return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
  }

  private String button() {
    return notification().actions[0].title.toString();
  }

  private int coverColour() {
    // The large icon's centre pixel identifies which cover bitmap was loaded.
    BitmapDrawable cover = (BitmapDrawable) notification().getLargeIcon().loadDrawable(app.application);
    return cover.getBitmap().getPixel(cover.getBitmap().getWidth() / 2, cover.getBitmap().getHeight() / 2);
  }

  /** Android's part: the PendingIntent starts the service, which gets the intent. */
  private AudioAction deliver(PendingIntent pendingIntent) throws Exception {
    // Robolectric records the started service instead of running it, so its intent is fetched and
    // passed to onStartCommand by hand.
    pendingIntent.send();
    Intent intent = shadowOf(app.application).getNextStartedService();
    app.service.onStartCommand(intent, 0, 1);
    return AudioAction.valueOfAction(intent.getAction());
  }

  private Visualizer visualizer() {
    // cntrViz.viz stays null until a visualizer exists; its Visualizer sits in a private field
    // that is read by reflection.
    SpectrumVisualizer viz = app.service.cntrViz.viz;
    if (viz == null) return null;
    try {
      Field visualizer = SpectrumVisualizer.class.getDeclaredField("visualizer");
      visualizer.setAccessible(true);
      return (Visualizer) visualizer.get(viz);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private boolean visualizerEnabled() {
    Visualizer visualizer = visualizer();
    return visualizer != null && visualizer.getEnabled();
  }

  /** The device's capture: every (real, imaginary) pair of the FFT the same. */
  private void capture(int real, int imaginary) {
    // triggerDataCapture hands one capture to the visualizer's listener during the call, so tests
    // check its effect right after without awaiting.
    ShadowVisualizer shadow = Shadow.extract(visualizer());
    shadow.setSource(new ShadowVisualizer.VisualizerSource() {
      @Override
      public int getFft(byte[] fft) {
        // The pairs fill the buffer two bytes at a time; an odd last byte stays untouched.
        for (int i = 0; i + 1 < fft.length; i += 2) {
          fft[i] = (byte) real;
          fft[i + 1] = (byte) imaginary;
        }
        return Visualizer.SUCCESS;
      }
    });
    shadow.triggerDataCapture();
  }

  private static JSONArray spectrum(Replies replies) {
    try {
      for (String message : replies.messages()) {
        // Only the first spectrum reply counts; null means none has arrived yet or its value is
        // not an array.
        if (message.startsWith("{\"spectrum\"")) return new JSONObject(message).optJSONArray("spectrum");
      }
    } catch (org.json.JSONException e) {
      throw new AssertionError(e);
    }
    return null;
  }
}
