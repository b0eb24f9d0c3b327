/*
 * Checks the process-wide MediaMetaData singleton: hasPlaybackUrlChanged compares each url with
 * the one set before it, and unset values fall back to defaults.
 */
package de.solrerel.audioplugin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MediaMetaDataTest {
  private MediaMetaData mediaMetaData;

  @Before
  public void fresh() {
    // destroy before getInstance, so each test starts from the defaults rather than from what an
    // earlier test left.
    MediaMetaData.destroy();
    mediaMetaData = MediaMetaData.getInstance();
  }

  @Test
  public void playingABAAChangesTheUrlThreeTimes() {
    mediaMetaData.setUrl("A");
    assertTrue(mediaMetaData.hasPlaybackUrlChanged());
    mediaMetaData.setUrl("B");
    assertTrue(mediaMetaData.hasPlaybackUrlChanged());
    mediaMetaData.setUrl("A");
    assertTrue(mediaMetaData.hasPlaybackUrlChanged());
    // The same url twice in a row is the only case that reports no change.
    mediaMetaData.setUrl("A");
    assertFalse(mediaMetaData.hasPlaybackUrlChanged());
  }

  @Test
  public void emptyValuesFallBackAndCoverNamesTakeUnderscores() {
    assertEquals("NDR", mediaMetaData.getTitle());
    assertEquals("ndr_fallback", mediaMetaData.getImageIdentifier());
    assertEquals("#332299", mediaMetaData.getColor());
    mediaMetaData.setImageIdentifier("cover-1-b");
    assertEquals("cover_1_b", mediaMetaData.getImageIdentifier());
  }
}
