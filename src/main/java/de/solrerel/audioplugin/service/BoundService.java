package de.solrerel.audioplugin.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import de.solrerel.audioplugin.AudioAction;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;

/**
 * A service that AudioPlayerPlugin binds to in the same process: the binder hands out the service
 * itself, which then takes the plugin's actions.
 */
public abstract class BoundService extends Service {

    private final IBinder binder = new LocalBinder();
    protected CordovaInterface cordova;

    public class LocalBinder extends Binder {
        public BoundService getService() {
            return BoundService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setCordovaInterface(CordovaInterface cordova) {
        this.cordova = cordova;
    }

    public abstract void setAudioAction(AudioAction audioAction, String value, CallbackContext callbackContext, String callbackMessage);
}
