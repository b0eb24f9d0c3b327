/*
 * Bridges Cordova JavaScript calls to a bound audio service. initialize starts binding, and
 * MyServiceConnection stores the service and marks it bound once the binder arrives; until then
 * commands are only logged and dropped. execute resolves the action name, lets MyCallbacker keep
 * or complete the JavaScript callback, then runs the command on the UI thread through
 * setAudioAction, passing the kept play or getState callback. Lifecycle hooks forward pause and
 * resume, and onDestroy clears notifications, sends the kill action, then stops and unbinds the
 * service.
 */
package de.solrerel.audioplugin;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import de.solrerel.audioplugin.service.BoundService;
import de.solrerel.audioplugin.service.LockScreenAudioControls;
import de.solrerel.audioplugin.service.PluginExecutor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class AudioPlayerPlugin extends CordovaPlugin {

  private static final String TAG = "NDR.AudioPlayerPlugin";
  /**
   * Static, so getActivityClassName answers without a plugin instance; it is overwritten on each
   * initialize with the hosting activity's class.
   */
  private static Class activityClassName;
  private ServiceConnection serviceConnector;
  private MyCallbacker manageCallbacks;
  /**
   * mcService and mcBound are set together on connect and cleared together on disconnect; mcBound
   * guards each call on mcService.
   */
  private BoundService mcService;
  private boolean mcBound;

  public static Class getActivityClassName() {
    return activityClassName;
  }

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    activityClassName = cordova.getActivity().getClass();

    serviceConnector = new MyServiceConnection();
    manageCallbacks = new MyCallbacker();
    // BIND_AUTO_CREATE creates the service if needed, but the binder only arrives later in
    // MyServiceConnection, so mcBound is still false when this method logs it.
    Intent intent = new Intent(cordova.getActivity(), PluginExecutor.class).setAction(AudioAction.onStart.ACTION);

    // Bind service to cordova activity
    cordova.getActivity().bindService(intent, serviceConnector, Context.BIND_AUTO_CREATE);
    Log.d(TAG, "initialize() called with: " + "mcBound = [" + mcBound + "]" + ",  mcService = [" + mcService + "]");
  }

  @Override
  public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

    // An unknown name yields null, which is reported to JavaScript as an error and returned as
    // false.
    AudioAction audioAction = getAudioActionByString(action);
    if (audioAction == null) {
      callbackContext.error("Unknown action " + action);
      return false;
    }
    // Registered before the command runs so play and getState callbacks stay open for later
    // service replies; any other action is answered with success here.
    manageCallbacks.setCallbackContext(callbackContext, audioAction);
    // Only the first argument is forwarded, as a string; with no arguments the extra is empty.
    final String extra = args.length() > 0 ? args.getString(0) : "";

    Log.v(TAG, "-in-> " + action + " " + extra);

    // Returns true even when the service is not yet bound, in which case runInService drops the
    // command.
    runInService(audioAction, extra);
    return true;
  }

  private void runInService(final AudioAction audioAction, final String extra) {
    // Service calls run on the UI thread, where the player's events arrive, not on the calling
    // thread: ExoPlayer's listeners are not safe for two threads at once.
    if (mcBound) {
      cordova.getActivity().runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            // The callback is looked up when the runnable runs, not when it is queued, so it
            // reflects the latest play or getState registration.
            mcService
              .setAudioAction(audioAction, extra, manageCallbacks.getCallbackContext(), manageCallbacks.callbackMessage);
          }
        });
    } else {
      Log.d(TAG, "runInService() Service is OFFLINE " + mcService);
    }
  }

  private AudioAction getAudioActionByString(String action) {
    AudioAction audioAction;
    try {
      audioAction = AudioAction.valueOf(action);
    } catch (Exception e) {
      audioAction = null;
      Log.e(TAG, "execute: " + action + " is unkown", e);
    }
    return audioAction;
  }

  @Override
  public void onStart() {
    super.onStart();
    // This lookup can also drop a finished play callback, since getCallbackContext updates
    // MyCallbacker's state.
    CallbackContext callbackContext = manageCallbacks.getCallbackContext();
    if (callbackContext != null) {
      Log.d(TAG, "<-ou- AudiovisualizationController" + manageCallbacks.callbackMessage);

      // Sends a fixed AudiovisualizationController message and keeps the callback open so later
      // service replies can still use it.
      PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "AudiovisualizationController");
      pluginResult.setKeepCallback(true);
      callbackContext.sendPluginResult(pluginResult);
    }
  }

  @Override
  public void onDestroy() {
    Log.d(TAG, "onDestroy: ");
    // Notifications are cleared only if the lock-screen controls were set up; cancelAll already
    // removes the one cancelled by id below.
    if (LockScreenAudioControls.isInit()) {
      NotificationManager mNotificationManager = (NotificationManager) cordova.getActivity()
        .getSystemService(Context.NOTIFICATION_SERVICE);
      if (mNotificationManager != null) {
        // remove previous notification
        mNotificationManager.cancelAll();
        Log.d(TAG, "removeNotification: Notification id " + LockScreenAudioControls.NOTIFICATION_ID);
        mNotificationManager.cancel(LockScreenAudioControls.NOTIFICATION_ID);
      }
    }

    // The kill action is called directly on this thread rather than queued on the UI thread, so it
    // is issued before stopService and unbindService.
    if (mcBound) {
      mcService.setAudioAction(AudioAction.onKillService, "", manageCallbacks.getCallbackContext(),
                               manageCallbacks.callbackMessage
      );
      if (serviceConnector != null) {
        cordova.getActivity().getApplicationContext().stopService(
          new Intent(cordova.getActivity(), PluginExecutor.class).setAction(AudioAction.onKillService.ACTION)
        );
        cordova.getActivity().unbindService(serviceConnector);
      }
    }
    super.onDestroy();
  }

  @Override
  public void onPause(boolean multitasking) {
    Log.d(TAG, "onPause: ");
    // Forwarded only while bound; otherwise runInService logs and drops it.
    runInService(AudioAction.onPause, "");
    super.onPause(multitasking);
  }

  @Override
  public void onResume(boolean multitasking) {
    Log.d(TAG, "onResume: ");
    runInService(AudioAction.onResume, "");
    super.onResume(multitasking);
  }

  @Override
  public String toString() {
    return TAG;
  }

  /**
   * The cast requires the service to return a BoundService.LocalBinder; the Cordova interface is
   * handed over before mcBound is set, so no command reaches the service before it has one.
   */
  class MyServiceConnection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      Log.d(TAG, "onServiceConnected() called with: name = [" + name + "], service = [" + service + "]");

      BoundService.LocalBinder binder = (BoundService.LocalBinder) service;
      mcService = binder.getService();
      mcService.setCordovaInterface(cordova);
      mcBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      Log.d(TAG, "onServiceDisconnected() called with: name = [" + name + "]");
      // After a disconnect, later commands are dropped by runInService while mcBound is false.
      mcService = null;
      mcBound = false;
    }
  }

  /**
   * Holds the open JavaScript callbacks for play and getState; its methods are synchronized
   * because they are called from execute and from runnables on the UI thread.
   */
  class MyCallbacker {
    /**
     * Diagnostic text set by getCallbackContext, appended to logs and passed to the service with
     * the chosen callback.
     */
    private String callbackMessage;
    private CallbackContext playCallback;
    private CallbackContext getStateCallback;

    /**
     * Prefers an unfinished play callback and drops a finished one; with no play callback it falls
     * back to an unfinished getState callback. Example: play finished and getState open gives the
     * getState callback and the message " -- Callback Play is finished -- TAKE getState Callback".
     */
    private synchronized CallbackContext getCallbackContext() {
      CallbackContext callbackContext;
      callbackMessage = "";
      if (playCallback == null) {
        callbackContext = null;
        callbackMessage = " -- Callback Play is null";
      } else if (playCallback.isFinished()) {
        callbackContext = null;
        playCallback = null;
        callbackMessage = " -- Callback Play is finished";
      } else {
        callbackContext = playCallback;
      }

      // playCallback is null here both when it was never set and when it was just dropped as
      // finished.
      if (playCallback == null && getStateCallback != null && !getStateCallback.isFinished()) {
        callbackContext = getStateCallback;
        callbackMessage = callbackMessage + " -- TAKE getState Callback";
      }

      return callbackContext;
    }

    /**
     * A new play or getState request first completes the previous one with success, so at most one
     * of each stays open; other actions are answered at once, and their service replies travel on
     * the kept callback.
     */
    private synchronized void setCallbackContext(CallbackContext callbackContext, AudioAction audioAction) {
      switch (audioAction) {
        case play:
          if (playCallback != null) {
            playCallback.success();
          }
          playCallback = callbackContext;
          break;
        case getState:
          if (getStateCallback != null) {
            getStateCallback.success();
          }
          getStateCallback = callbackContext;
          break;
        default:
          callbackContext.success();
      }
    }
  }
}
