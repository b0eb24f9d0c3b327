/*
 * Builds and posts the foreground media notification through which playback can be paused or
 * resumed from the lock screen, on behalf of a PluginExecutor service. The constructor reads the
 * notification id, the channel name and the app label from the app's resources into static fields,
 * and keeps built-in defaults when a lookup fails. updateNotification reads the shared
 * MediaMetaData singleton and returns early when no URL is set or when neither the cover nor the
 * state has changed. Otherwise it builds a media-style notification, makes sure the channel exists
 * on Android 8 and later, posts the notification and promotes the service to the foreground.
 * Button taps return to PluginExecutor as service intents carrying the ntfnStop or ntfnPlay
 * action, and destroy cancels the notifications and clears the static init flag.
 */
package de.solrerel.audioplugin.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import de.solrerel.audioplugin.AudioAction;
import de.solrerel.audioplugin.AudioPlayerPlugin;

@SuppressWarnings("WeakerAccess")
public class LockScreenAudioControls {

    /**
     * These three are static, so all instances share them, and each constructor run overwrites
     * them.
     */
    public static String CHANNEL_NAME;
    public static String NOTIFICATION_NAME;
    public static int NOTIFICATION_ID;                       //int id that identifies the notification

    private static final String TAG = "LockScreenAudioCtls";
    private static final String MAIN_ACTION = "ACTION MAIN";

    /**
     * True only between a posted notification in updateNotification and the next construction or
     * destroy; isInit exposes it to other code.
     */
    private static boolean init;
    /**
     * Cover identifier of the last update. It starts empty and MediaMetaData.getImageIdentifier
     * never returns an empty string, so the first update never matches it.
     */
    private String imageIdentifier;

    private PluginExecutor service;
    private NotificationManager notificationManager;
    private PendingIntent pendingStopIntent;      //for the custom notification: play / pause action intent
    private PendingIntent pendingResumeIntent;      //for the custom notification: start action intent
    private PendingIntent pendingIntent;            //for the custom notification: start main action intent

    /**
     * Written by the setup methods with the state just built, so that updateNotification can skip
     * a repeated request.
     */
    private AudioAction audioState;                           // record state of player stopped, stopped_ntn, playing

    /**
     * Any exception caught below leaves the values not yet read at their defaults. For example, if
     * NOTIFICATION_ID resolves but media_channel_name does not, the id comes from resources while
     * the channel name and notification name keep their defaults.
     */
    public LockScreenAudioControls(PluginExecutor service) {
        this.service = service;
        LockScreenAudioControls.init = false;
        int notificationId = 101;
        String channelName = "NDR Player";
        String notificationName = "NDR APP";
        try {
            String packageName = service.getPackageName();
            PackageManager pm = service.getPackageManager();
            // Throws NameNotFoundException for an unknown package, which sends control straight to
            // the defaults.
            pm.getPackageInfo(packageName, 0);
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Resources resources = service.getResources();
            // getIdentifier yields 0 for a missing resource, and getInteger(0) then throws
            // Resources.NotFoundException, which is caught below.
            notificationId = resources.getInteger(resources.getIdentifier("NOTIFICATION_ID", "integer", packageName));
            channelName = resources.getString(resources.getIdentifier("media_channel_name", "string", packageName));
            // labelRes is 0 when the label is a plain string rather than a resource, so this
            // lookup can also fail into the NotFoundException branch.
            notificationName = resources.getString(appInfo.labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "LockScreenAudioControls: can not read Notification id", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "LockScreenAudioControls, NullPointer: " + e.getMessage());
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "LockScreenAudioControls: resource missing, using defaults", e);
        }
        NOTIFICATION_ID = notificationId;
        CHANNEL_NAME = channelName;
        NOTIFICATION_NAME = notificationName;
        // Starts as onKillService so that the first play or stop state always differs and is
        // posted.
        audioState = AudioAction.onKillService;
        imageIdentifier = "";
        Log.d(TAG, toLog());
    }

    @SuppressWarnings("SameParameterValue")
    public void updateNotification(AudioAction state) {
        MediaMetaData mediaMetaData = MediaMetaData.getInstance();
        if (mediaMetaData.getUrl().isEmpty()) return; //don't init on empty url
        // The field is updated before the comparison, so the cover in use is recorded even when
        // the method returns early.
        String oldImageIdentifier = imageIdentifier;
        imageIdentifier = mediaMetaData.getImageIdentifier();
        // Skips only when both the cover and the state match. play and ntfnPlay are distinct
        // states, so a play that follows an ntfnPlay with the same cover still rebuilds the
        // notification.
        if (mediaMetaData.getImageIdentifier().equals(oldImageIdentifier) && audioState.equals(state)) {
            return;
        }
        Log.d(TAG, toLog());
        Log.d(TAG, "Build.VERSION " + Build.VERSION.SDK_INT);
        Log.d(TAG, state.name() + " updateNotification() called with: " + mediaMetaData.toString());
        // Building the notification also stores state in audioState, so the skip check above sees
        // it on the next call.
        Notification notification = setupNotificationMediaStyle(state);
        // Kept in the field so that destroy can cancel through the same manager.
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        //android 8 and later require a channel
        createNotificationChannel(notificationManager);
        notificationManager.notify(NOTIFICATION_ID, notification);
        // Uses the same id as notify, so the notification just posted becomes the service's
        // foreground notification.
        service.startForeground(NOTIFICATION_ID, notification);
        LockScreenAudioControls.init = true;
    }

    /**
     * The channel id is CHANNEL_NAME and its visible name is NOTIFICATION_NAME. Low importance
     * keeps the channel silent, and creating a channel that already exists with the same id does
     * not create a second one, so calling this on every update is harmless.
     */
    private void createNotificationChannel(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {                                         // SDK_INT = 26; API Level 26
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(LockScreenAudioControls.CHANNEL_NAME, NOTIFICATION_NAME, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
            // Only logs when the user has blocked notifications; the notification is still posted.
            boolean areNotificationsEnabled = notificationManager.areNotificationsEnabled();
            if (!areNotificationsEnabled) {
                Log.w(TAG, "notificationManager.areNotificationsEnabled() computer says NO!");
            }
        }
    }

    public static boolean isInit() {
        return init;
    }

    /**
     * When init is false the manager may never have been fetched, or a previous destroy set it to
     * null, so it is looked up again. Runtime failures are logged rather than rethrown, and init
     * is cleared in every case.
     */
    public void destroy() {
        Log.d(TAG, "destroy:");
        try {
            if (!LockScreenAudioControls.init)
                notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancelAll();
                notificationManager.cancel(NOTIFICATION_ID);
                notificationManager = null;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "destroy:", e);
        }
        LockScreenAudioControls.init = false;
    }

    /**
     * Inbox style notification.
     *
     * @param state actual state
     * @return appropriate notification
     */
    private Notification setupNotification(AudioAction state) {
        setupPendingIntents();

        MediaMetaData instance = MediaMetaData.getInstance();
        Bitmap bitmap = getBitmap(instance.getImageIdentifier());
        String title = instance.getTitle();

        // Create a new Notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service, NOTIFICATION_ID + "")
                .setChannelId(CHANNEL_NAME)
                .setContentTitle(title)
                .setSmallIcon(getImageIdFromResources("ic_ndr_small")) //shown in the status bar
                .setLargeIcon(Bitmap.createScaledBitmap(bitmap, 128, 128, false))
                .setVisibility(android.app.Notification.VISIBILITY_PUBLIC)
                .setDeleteIntent(pendingStopIntent)
                .setContentIntent(pendingIntent);

        // Every rebuild, also one for a new cover alone, carries the button of its state.
        switch (state) {
            case ntfnPlay:
            case play:
                addActionToNotification(notificationBuilder, "pause", "pause", pendingStopIntent);
                break;
            case ntfnStop:
            case stop:
                addActionToNotification(notificationBuilder, "play", "play", pendingResumeIntent);
                break;
        }
        audioState = state;

        notificationBuilder.setStyle(new NotificationCompat.InboxStyle()
                .setBigContentTitle(title));
        return notificationBuilder.build();
    }

    /**
     * Media style notification.
     *
     * @param state actual state
     * @return appropriate notification
     */
    private Notification setupNotificationMediaStyle(AudioAction state) {
        // The pending intents are recreated on every build, so the buttons always target the
        // current service.
        setupPendingIntents();

        MediaMetaData instance = MediaMetaData.getInstance();
        Bitmap bitmap = getBitmap(instance.getImageIdentifier());
        String title = instance.getTitle();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service, NOTIFICATION_ID + "")
                .setChannelId(CHANNEL_NAME)
                .setContentTitle(title)
                .setSmallIcon(getImageIdFromResources("ic_ndr_small"))
                .setLargeIcon(bitmap)
                .setVisibility(android.app.Notification.VISIBILITY_PUBLIC)
                .setDeleteIntent(pendingStopIntent)
                .setContentIntent(pendingIntent);
        // Priority is set only from Android 7 on; from Android 8 the channel importance governs
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        }

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        notificationBuilder.setStyle(mediaStyle);

        // Same rule as the inbox style: every rebuild carries the button of its state.
        switch (state) {
            case ntfnPlay:
            case play:
                addActionToNotification(notificationBuilder, "pause", "pause", pendingStopIntent);
                // The only action is added at index 0, so index 0 puts that button in the
                // collapsed media view. States other than the four listed get no button and no
                // compact action.
                mediaStyle.setShowActionsInCompactView(0);
                break;
            case ntfnStop:
            case stop:
                addActionToNotification(notificationBuilder, "play", "play", pendingResumeIntent);
                mediaStyle.setShowActionsInCompactView(0);
                break;
        }
        audioState = state;
        return notificationBuilder.build();
    }

    /**
     * Derives resource names from the two arguments. For example, iconName "pause" resolves
     * drawable notification_btn_pause and titleResource "pause" resolves string
     * notification_pause. A missing string id of 0 makes getString throw, while a missing icon
     * passes 0 to addAction.
     */
    private void addActionToNotification(NotificationCompat.Builder notificationBuilder, String iconName, String titleResource, PendingIntent pendingIntent) {
        String key_title = "notification_" + titleResource;
        String key_image = "notification_btn_" + iconName;
        int id_title = getResourceId(key_title, "string");
        String title = service.getString(id_title);
        int id_icon = getResourceId(key_image, "drawable");
        Log.d(TAG, "addActionToNotification() called with: iconName = [" + iconName + "], titleResource = [" + titleResource + "], intent = [" + pendingIntent + "]" +
                " id \n\t" + key_title + "\n\t" + key_image +
                "\t" + id_icon);
        notificationBuilder.addAction(id_icon, title, pendingIntent);
    }

    /**
     * All three intents use request code 0 and flags 0. The two service intents stay distinct only
     * because their actions differ.
     */
    private void setupPendingIntents() {
        //Intent to come back to app
        Intent intent = new Intent(service, AudioPlayerPlugin.getActivityClassName());
        intent.setAction(MAIN_ACTION);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification body opens the plugin's activity class, and SINGLE_TOP reuses
        // that activity when it is already on top.
        pendingIntent = PendingIntent.getActivity(service, 0, intent, 0);
        //Intent for stopping the player
        pendingStopIntent = createPendingIntent(AudioAction.ntfnStop.ACTION);
        //Intent for resuming the player
        pendingResumeIntent = createPendingIntent(AudioAction.ntfnPlay.ACTION);
    }

    /**
     * The intent reaches PluginExecutor.onStartCommand, which maps the action string back to an
     * AudioAction.
     */
    private PendingIntent createPendingIntent(String action) {
        Intent intent = new Intent(service, PluginExecutor.class);
        intent.setAction(action);
        return PendingIntent.getService(service, 0, intent, 0);
    }

    private Bitmap getBitmap(String key) {
        //Gets an image from the res/drawable folder
        Resources res = service.getResources();
        // Falls back to the default drawable when the key has no drawable, so an unknown cover
        // identifier still yields an image.
        int resId = getImageIdFromResources(key);
        return BitmapFactory.decodeResource(res, resId);
    }

    /**
     * Returns 0 only when neither the key nor the fallback drawable exists in the package.
     */
    private int getImageIdFromResources(String key) {
        int resId = getResourceId(key, "drawable");
        if (resId == 0) {
            resId = getResourceId("ndr_fallback", "drawable");
            Log.d(TAG, "getImageIdFromResources() called with: imageIdentifier = [" + key + "] FAILED, use fallback " + resId);
        } else {
            Log.d(TAG, "getImageIdFromResources() called with: imageIdentifier = [" + key + "] SUCCESS " + resId);
        }
        return resId;
    }

    /**
     * Looks the name up in this app's own package, and returns 0 when no resource of that type and
     * name exists.
     */
    private int getResourceId(String key, String type) {
        Resources resources = service.getResources();
        return resources.getIdentifier(key, type, service.getPackageName());
    }

    private String toLog() {
        return "The notification ID is: " + NOTIFICATION_ID + ", Name is: " + NOTIFICATION_NAME + ", Channel is: " + CHANNEL_NAME;
    }
}
