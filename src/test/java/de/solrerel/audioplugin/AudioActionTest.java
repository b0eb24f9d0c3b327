/*
 * Checks that valueOfAction maps both a full ACTION string and a bare constant name to the enum,
 * and throws for a name that no constant has.
 */
package de.solrerel.audioplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AudioActionTest {
  @Test
  public void valueOfActionTakesTheNameAfterTheLastDot() {
    assertEquals(AudioAction.ntfnPlay, AudioAction.valueOfAction(AudioAction.ntfnPlay.ACTION));
    assertEquals(AudioAction.ntfnStop, AudioAction.valueOfAction("ntfnStop"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void anUnknownActionThrows() {
    AudioAction.valueOfAction("de.solrerel.audioplugin.AudioAction.rewind");
  }
}
