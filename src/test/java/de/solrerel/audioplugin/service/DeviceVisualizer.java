package de.solrerel.audioplugin.service;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * Stand-in for the device's Visualizer in the tests: Robolectric's ShadowVisualizer leaves the
 * static capture size range unanswered (null), where a device answers it.
 */
@Implements(Visualizer.class)
public class DeviceVisualizer extends ShadowVisualizer {
  @Implementation
  protected static int[] getCaptureSizeRange() {
    return new int[] {128, 1024};
  }
}
