/*
 * Feeds service replies straight into CallbackResponse.receiveServiceReply with a Replies context,
 * then checks the JSON message, the status and whether the callback stays open. Listed actions
 * answer OK under a key of their own and keep the callback. Errors and actions without a reply
 * rule answer under an empty key and close it.
 */
package de.solrerel.audioplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.solrerel.audioplugin.RunningApp.Replies;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallbackResponseTest {

  @Test
  public void eachActionRepliesUnderItsKeyAndKeepsTheCallback() {
    assertEquals("{\"state\":\"PAUSE\"}", reply(AudioAction.stop, "PAUSE"));
    // play is reported as a playing flag: PREPARING and PLAY both count as true, any other state
    // such as PAUSE as false.
    assertEquals("{\"playing\":\"true\"}", reply(AudioAction.play, "PREPARING"));
    assertEquals("{\"playing\":\"true\"}", reply(AudioAction.play, "PLAY"));
    assertEquals("{\"playing\":\"false\"}", reply(AudioAction.play, "PAUSE"));
    // A value that parses as a JSON array is nested as an array; anything else stays a string, as
    // the next line shows.
    assertEquals("{\"spectrum\":[1.5,2]}", reply(AudioAction.viz, "[1.5,2]"));
    assertEquals("{\"spectrum\":\"1.5,2\"}", reply(AudioAction.viz, "1.5,2"));
    assertEquals("{\"setCoverImageIdentifier\":\"c\"}", reply(AudioAction.setCoverImageIdentifier, "c"));
    assertEquals("{\"setTitle\":\"t\"}", reply(AudioAction.setTitle, "t"));
    assertEquals("{\"setColor\":\"#fff\"}", reply(AudioAction.setColor, "#fff"));
    assertEquals("{\"position\":\"3\"}", reply(AudioAction.getPosition, "3"));
    assertEquals("{\"duration\":\"4\"}", reply(AudioAction.getDuration, "4"));

    Replies replies = new Replies();
    CallbackResponse.receiveServiceReply(AudioAction.getState, "PLAY", replies, "");
    assertEquals(PluginResult.Status.OK.ordinal(), replies.results.get(0).getStatus());
    // Replies marks itself finished only when a result drops keepCallback, so this proves that
    // getState leaves the callback open.
    assertFalse(replies.isFinished());
  }

  @Test
  public void errorsAndUnlistedActionsCloseTheCallback() {
    Replies error = new Replies();
    CallbackResponse.receiveServiceReply(AudioAction.onError, "broken", error, "");
    assertEquals("{\"\":\"broken\"}", error.results.get(0).getMessage());
    assertEquals(PluginResult.Status.ERROR.ordinal(), error.results.get(0).getStatus());
    assertTrue(error.isFinished());

    Replies unlisted = new Replies();
    CallbackResponse.receiveServiceReply(AudioAction.setPosition, "3", unlisted, "");
    assertEquals("{\"\":\"handleMessageFromService setPosition is not implemented\"}",
                 unlisted.results.get(0).getMessage());
    assertTrue(unlisted.isFinished());
  }

  /**
   * Returns only the first result's message, the one reply each of these actions sends.
   */
  private static String reply(AudioAction action, String message) {
    Replies replies = new Replies();
    CallbackResponse.receiveServiceReply(action, message, replies, "");
    return replies.results.get(0).getMessage();
  }
}
