/*
 * Turns a service reply for an action into a Cordova plugin result. receiveServiceReply picks a
 * JSON key, value, status and keep flag per action, then sendPluginResult wraps key and value in a
 * one-field JSON object and sends it on the given callback, if there is one. State replies report
 * the raw message under state, play replies report playing as a string, and viz parses the message
 * as a JSON array of spectrum values.
 */
package de.solrerel.audioplugin;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallbackResponse {
  private static final String TAG = "CallbackResponse";

  private CallbackResponse() {
  }

  public static void receiveServiceReply(AudioAction action,
                                         String message,
                                         CallbackContext callbackContext,
                                         String callbackMessage) {

    Log.v(TAG, "handleMessagesFrom Service " + action);
    Object resultValue;
    // These defaults serve stop, ntfnStop and getState, which report the message under state.
    String returnKey = "state";
    Status status = Status.OK;
    // Successful replies keep the JavaScript callback open, and errors close it.
    boolean keepCallback = true;
    switch (action) {
      case ntfnStop:
      case stop:
      case getState:
        resultValue = message;
        break;
      case ntfnPlay:
      case play:
        // Example: PREPARING gives {"playing":"true"}, and any message other than PLAY or
        // PREPARING gives "false"; the value is a string, not a JSON boolean.
        resultValue = Boolean.toString("PLAY".equals(message) || "PREPARING".equals(message));
        returnKey = "playing";
        break;
      case viz:
        returnKey = "spectrum";
        try {
          // If the message is not a JSON array, the raw string is sent under spectrum instead.
          resultValue = new JSONArray(message);
        } catch (JSONException e) {
          Log.e(TAG, "handleMessageFromService: case viz", e);
          resultValue = message;
        }
        break;
      case setCoverImageIdentifier:
        returnKey = action.name();
        resultValue = message;
        break;
      case setTitle:
        returnKey = action.name();
        resultValue = message;
        break;
      case setColor:
        returnKey = action.name();
        resultValue = message;
        break;
      case getPosition:
        returnKey = "position";
        resultValue = message;
        break;
      case getDuration:
        returnKey = "duration";
        resultValue = message;
        break;
      case onError:
        resultValue = message;
        Log.e(TAG, "handleMessageFromService ERROR :" + resultValue);
        // The empty key makes JavaScript receive an object like {"": message} with ERROR status,
        // and the callback then closes.
        returnKey = "";
        status = Status.ERROR;
        keepCallback = false;
        break;
      default:
        // Any action without a case here, such as onResume or onPause, is reported as an error
        // that closes the callback.
        resultValue = "handleMessageFromService " + action + " is not implemented";
        Log.w(TAG, (String) resultValue);
        returnKey = "";
        status = Status.ERROR;
        keepCallback = false;
    }

    sendPluginResult(returnKey, resultValue, status, callbackContext, keepCallback, callbackMessage);
  }

  private static void sendPluginResult(String returnKey,
                                       Object resultValue,
                                       Status status,
                                       CallbackContext callbackContext,
                                       boolean keepCallback,
                                       String callbackMessage) {
    try {
      // putOpt skips a null value, so a null message yields an empty object {}.
      JSONObject resultObj = new JSONObject().putOpt(returnKey, resultValue);
      Log.d(TAG, "<-ou- " + resultObj.toString() + callbackMessage);

      // Without a callback the result is only logged, not delivered.
      if (callbackContext != null) {
        final PluginResult pluginResult = new PluginResult(status, resultObj);
        pluginResult.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(pluginResult);
      }
    } catch (JSONException e) {
      Log.e(TAG, "When sending playCallback data", e);
    }
  }
}
