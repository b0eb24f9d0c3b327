/*
 * Watches system volume-change broadcasts and starts the PluginExecutor service with the
 * onVolumeOn action when the volume rises from zero. It registers itself on the context given to
 * its constructor.
 */
package de.solrerel.audioplugin.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import de.solrerel.audioplugin.AudioAction;

public class VolumeChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "NDR.VolumeChangeReceive";
    /**
     * -1 means no volume has been seen yet, so the first broadcast only records a value and never
     * starts the service.
     */
    private int prevVolume = -1;
    private Context serviceContext;

    public VolumeChangeReceiver(Context context) {
        IntentFilter filterVolume = new IntentFilter();
        filterVolume.addAction("android.media.VOLUME_CHANGED_ACTION");
        context.registerReceiver(this,  filterVolume);
        this.serviceContext = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")){
            // A missing extra reads as 0. Example: 0 followed by 5 starts the service, 5 followed
            // by 0 only records 0, and a repeated value returns early.
            int volume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
            if ( volume == prevVolume ) return;
            if (prevVolume == 0 ) {
                if ( volume > 0) {
                    Intent i = new Intent(serviceContext, PluginExecutor.class);
                    i.setAction(AudioAction.onVolumeOn.ACTION);
                    context.startService(i);
                    Log.d(TAG, "onReceive send  onVolumeOn action.");
                }
             }
            Log.d(TAG, String.format("Volume %d  previous Volume %d", volume, prevVolume));
            prevVolume = volume;
    }
    }
}
