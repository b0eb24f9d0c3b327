package de.solrerel.app.ndrinfo;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: Cordova reads res/xml/config.xml, creates AudioPlayerPlugin and loads the
 * launch url.
 */
public class MainActivity extends CordovaActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    loadUrl(launchUrl);
  }
}
