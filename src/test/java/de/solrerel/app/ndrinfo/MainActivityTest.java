/*
 * Starts the whole app under Robolectric through RunningApp. It then checks that Cordova loaded
 * AudioPlayerPlugin and that a getState sent through the plugin comes back from the bound service.
 */
package de.solrerel.app.ndrinfo;

import static org.junit.Assert.assertTrue;

import de.solrerel.audioplugin.AudioPlayerPlugin;
import de.solrerel.audioplugin.RunningApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private RunningApp app;

  @After
  public void close() {
    app.close();
  }

  @Test
  public void startLoadsThePluginWhoseActionsReachTheBoundService() throws Exception {
    app = new RunningApp();
    assertTrue(app.plugin instanceof AudioPlayerPlugin);

    RunningApp.Replies replies = app.send("getState");
    // A service that has played nothing yet answers PAUSE.
    app.await("the service's reply", () -> replies.has("{\"state\":\"PAUSE\"}"));
  }
}
