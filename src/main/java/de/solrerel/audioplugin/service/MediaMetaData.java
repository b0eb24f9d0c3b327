/*
 * Holds the current track's metadata and playback bookkeeping in a lazily created, process-wide
 * singleton that the service and the notification code share. The getters for color, title and
 * cover return the Default values while the stored string is empty. setUrl keeps every URL it has
 * seen in first-seen order and flags whether the new URL differs from the previous one. destroy
 * drops the instance, so the next getInstance starts from empty fields.
 */
package de.solrerel.audioplugin.service;

import android.graphics.Color;

import de.solrerel.audioplugin.AudioAction;

import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class MediaMetaData {
    public final class Default {
        public static final String imageIdentifier = "ndr_fallback";
        public static final String title = "NDR";
        public static final String color = "#332299";
    }

    public static MediaMetaData instance = null;

    private int audioSessionId = 0;
    private String color = "";
    private String url = "";
    private String title = "";
    private boolean visualisation = false;
    private String imageIdentifier = "";
    /**
     * Every distinct URL passed to setUrl, in first-seen order; entries are never removed.
     */
    private final List<String> playbackUrlList = new LinkedList<>();
    /**
     * Position in playbackUrlList of the URL set last.
     */
    private int currentIdxOfPlaybackUrl;
    private boolean urlHasChanged;
    private AudioAction notificationPlayPauseState; //record play pause state changes


    private MediaMetaData() {
    }

    public static void destroy() {
        instance = null;
    }

    public static MediaMetaData getInstance() {
        if (instance == null) {
            instance = new MediaMetaData();
        }
        return instance;
    }

    public String getColor() {
        if (color.isEmpty()) return Default.color;
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Color.parseColor throws IllegalArgumentException when a stored color string cannot be
     * parsed.
     */
    public int getColorParsed() {
        return Color.parseColor(getColor());
    }

    public String getUrl() {
        return url;
    }

    /**
     * Tracks the change by position in the list. With the list [a, b] and current index 0,
     * setUrl(b) sets the flag to true and the index to 1, and a second setUrl(b) sets it to false.
     * An unseen URL c is appended at index 2 and always sets the flag to true.
     */
    public void setUrl(String url) {
        if (playbackUrlList.contains(url)) {
            urlHasChanged = playbackUrlList.indexOf(url) != currentIdxOfPlaybackUrl;
        } else {
            playbackUrlList.add(url);
            urlHasChanged = true;
        }
        currentIdxOfPlaybackUrl = playbackUrlList.indexOf(url);
        this.url = url;
    }

    public String getImageIdentifier() {
        if (imageIdentifier.isEmpty()) return Default.imageIdentifier;
        return imageIdentifier;
    }

    public void setImageIdentifier(String imageIdentifier) {
        // Hyphens become underscores because the value is looked up as a drawable name, and
        // Android resource names cannot contain hyphens.
        this.imageIdentifier = imageIdentifier.replace("-", "_");
    }

    public String getTitle() {
        if (title.isEmpty()) return Default.title;
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isVisualisation() {
        return visualisation;
    }

    public void setVisualisation(boolean visualisation) {
        this.visualisation = visualisation;
    }

    @Override
    public String toString() {
        return "MediaMetaData{" +
                "color='" + color + '\'' +
                ", url='" + url + '\'' +
                ", imageIdentifier='" + imageIdentifier + '\'' +
                ", title='" + title + '\'' +
                ", visualisation=" + visualisation +
                '}';
    }

    public boolean hasPlaybackUrlChanged() {
        return urlHasChanged;
    }

    /**
     * Lets callers clear the flag after handling a change; setUrl sets it again on the next call.
     */
    public void setUrlHasChanged(boolean urlHasChanged) {
        this.urlHasChanged = urlHasChanged;
    }

    public void setNotificationPlayPauseState(AudioAction notificationPlayPauseState) {
        this.notificationPlayPauseState = notificationPlayPauseState;
    }

    public int getAudioSessionId() {
        return audioSessionId;
    }

    public void setAudioSessionId(int audioSessionId) {
        this.audioSessionId = audioSessionId;
    }

    public AudioAction getNotificationPlayPauseState() {
        return notificationPlayPauseState;
    }
}
