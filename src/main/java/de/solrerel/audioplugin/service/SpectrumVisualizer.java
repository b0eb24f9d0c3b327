/*
 * Turns the audio output of one audio session into a 45-value decibel spectrum and hands it to the
 * PluginExecutor as an array string. setupVisualizer(int) binds an Android Visualizer to a new
 * session, enableVisualizer attaches an FFT capture listener and switches capture on, and the
 * inner VizListener converts each capture and forwards it. The disabled flag is shared by the
 * outer class and the listener: it turns false only when a capture holds a value above 0 dB, and
 * the listener switches capture off by itself after too many all-zero captures.
 */
package de.solrerel.audioplugin.service;

import android.media.audiofx.Visualizer;
import android.util.Log;

import de.solrerel.audioplugin.AudioAction;

public class SpectrumVisualizer {

    private static final String TAG = "NDR.SpectrumVisualizer";
    /**
     * Each capture reads bytes 0 through 89, two bytes per value, so the capture size must give at
     * least 90 bytes.
     */
    private static final int SPECTRUM_ARRAY_LEN = 45;
    private static final int NOT_A_VISUALIZER_CONSTANT = 99000;
    /**
     * onZeroRound checks for a count strictly greater than this, so the 9th all-zero capture
     * switches capture off.
     */
    private static final int ZERO_ROUND_BORDER = 8;
    /**
     * Reset only by enableVisualizer and not by a non-zero capture, so zero rounds add up over the
     * whole enable period.
     */
    private int countZeroRounds;
    private Visualizer visualizer;
    /**
     * -1 means no session is known yet; enableVisualizer creates a visualizer lazily only when
     * this is above -1.
     */
    private int currentAudioSession;
    private PluginExecutor executor;
    /**
     * Package-visible so VizListener can change it; starts true, so isVisualizing stays false
     * until the first non-zero capture.
     */
    boolean disabled;

    public SpectrumVisualizer(PluginExecutor executor) {
        this.executor = executor;
        currentAudioSession = -1;
        disabled = true;
    }


    private void setVizListener() {
        // Asks for FFT data only (waveform false, fft true) at half the maximum capture rate; on
        // failure the listener is cleared and registration is tried once more.
        int check = visualizer.setDataCaptureListener(new VizListener(), Visualizer.getMaxCaptureRate() / 2, false, true);
        Log.d(TAG, "setVizListener: new instance of VizListener" + printCaseOfSuccess(check));
        if (check != Visualizer.SUCCESS) {
            destroyVizListener();
            check = visualizer.setDataCaptureListener(new VizListener(), Visualizer.getMaxCaptureRate() / 2, false, true);
            Log.d(TAG, "\tsetVizListener: new instance of VizListener" + printCaseOfSuccess(check));
        }
    }

    private void destroyVizListener() {
        int check = visualizer.setDataCaptureListener(null, 0, false, false);
        Log.d(TAG, "destroyVizListener: destroy Viz Listener " + printCaseOfSuccess(check));
        if (check != Visualizer.SUCCESS) {
            check = visualizer.setDataCaptureListener(null, 0, false, false);
            Log.d(TAG, "\tdestroyVizListener: destroy Viz Listener " + printCaseOfSuccess(check));
        }

    }

    public boolean isVisualizing() {
        return (disabled == false) && (visualizer != null);
    }

    public void enableVisualizer() {

        if ( isVisualizing() ) {
            // switch on visualizer only once for a play request
            // disable visualizer is done internally
            // by too many zero rounds aka 'no audio playing'
             return;
        }
        // Gives the listener a fresh budget of nine all-zero captures before it switches itself
        // off.
        countZeroRounds = 0;
        // lazily create the visualizer for the last known audio session
        if (visualizer == null && currentAudioSession > -1) {
            setupVisualizer();
        }
        if (visualizer != null) {
            try {
                setVizListener();
                // If enabling fails, the visualizer is toggled off and on once; a second failure
                // is only logged, and runtime exceptions are caught here.
                int checkSetEnable = visualizer.setEnabled(true);
                Log.d(TAG, "enableVisualizer: setEnabled " + printCaseOfSuccess(checkSetEnable));
                if ( checkSetEnable != Visualizer.SUCCESS ) {
                    checkSetEnable = visualizer.setEnabled(false);
                    Log.d(TAG, "\tenableVisualizer: setDisable " + printCaseOfSuccess(checkSetEnable));
                    checkSetEnable = visualizer.setEnabled(true);
                    Log.d(TAG, "\tenableVisualizer: setEnabled " + printCaseOfSuccess(checkSetEnable));
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "enableVisualizer", e);
             }
        }
    }

    public void disableVisualizer() {
        // Returns at once when already disabled, which is why onZeroRound clears the flag before
        // calling this.
        if ( disabled ) return;
        if ( visualizer != null ) {
            // disable the visualizer and remove its capture listener
            try {
                int checkEn = visualizer.setEnabled(false);
                this.destroyVizListener();
                Log.d(TAG, "disableVisualizer() called setEnabled " + printCaseOfSuccess(checkEn));
                // disabled becomes true only on this path; with a null visualizer or an exception
                // it keeps its value.
                disabled = true;
            } catch (RuntimeException e) {
                Log.e(TAG, "disableVisualizer");
            }
        }
    }

    /**
     * Maps a Visualizer status code to its constant name for logging; unlisted codes come out as
     * "unkown" plus the number.
     */
    private String printCaseOfSuccess(int suc) {
        String res;
        switch (suc) {
            case Visualizer.SUCCESS: res =  "SUCCESS"; break;
            case Visualizer.ERROR: res =  "ERROR"; break;
            case Visualizer.ALREADY_EXISTS: res =  "ALREADY_EXISTS"; break;
            case Visualizer.ERROR_NO_INIT: res =  "ERROR_NO_INIT"; break;
            case Visualizer.ERROR_BAD_VALUE: res =  "ERROR_BAD_VALUE"; break;
            case Visualizer.ERROR_INVALID_OPERATION: res =  "ERROR_INVALID_OPERATION"; break;
            case Visualizer.ERROR_NO_MEMORY: res =  "ERROR_NO_MEMORY"; break;
            case Visualizer.ERROR_DEAD_OBJECT: res =  "ERROR_DEAD_OBJECT"; break;
            default: res =  "unkown "+suc;
        }
        return res;
    }

    /**
     * The field is nulled on both the normal and the exception path, so a later setup starts from
     * nothing.
     */
    public void destroy() {
        try {
            if (visualizer != null) {
                visualizer.setDataCaptureListener(null, 0, false, false);
                visualizer.release();
                visualizer = null;
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "destroy: ", e);
            visualizer = null;
        }
    }

    public void setupVisualizer(int audioSessionId) {
        // Runs before the equality check, so it happens even when the session id is unchanged.
        MediaMetaData.getInstance().setUrlHasChanged(false);
        Log.d(TAG, "setupVisualizer: audioSession current " +  this.currentAudioSession + " new " + audioSessionId);
        if ( this.currentAudioSession == audioSessionId ) return;
        this.currentAudioSession = audioSessionId;
        setupVisualizer();
    }

    /**
     * Any existing visualizer is disabled and released before a new one is bound; on failure the
     * field stays null, so a later enableVisualizer tries again through the lazy path.
     */
    private void setupVisualizer() {
        try {
            if ( visualizer != null) {
                disableVisualizer();
                destroy();
            }
            visualizer = new Visualizer(currentAudioSession);
            // Index 1 of the range is the largest allowed capture size.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);

        } catch (RuntimeException e) {
            Log.e(TAG, "setupVisualizer: " + currentAudioSession +  " " + e.getMessage());
            visualizer = null;
        }
    }

    public void setExecutor(PluginExecutor executor) {
        this.executor = executor;
    }


    class VizListener implements Visualizer.OnDataCaptureListener{
        int debugInterval = 0;

        @Override
        public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
        }

        @Override
        public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            int len = bytes.length;
            byte[] audioFft = new byte[len];
            // don't mess with received data, do a real copy
            System.arraycopy(bytes, 0, audioFft, 0, len);
            calcSpectrumAndSendAsJSON(audioFft);
        }
        private void calcSpectrumAndSendAsJSON(byte[] data) {
            // Builds "[v0,v1,...,v44]"; the closing bracket is added only when the spectrum is
            // sent.
            StringBuilder spectrum = new StringBuilder("[");
            boolean zerosOnly = true;

            for (int i = 0; i < SPECTRUM_ARRAY_LEN; i++) {
                // Value i takes data[2i] as the real part and data[2i+1] as the imaginary part.
                int a = 2 * i;
                byte real = data[a];
                byte imaginary = data[a + 1];

                // magnitude: square root of the sum of the squared real and imaginary parts
                float power = (float) Math.sqrt(Math.pow(real, 2) + Math.pow(imaginary, 2));

                // convert the magnitude to decibel
                float decibel = 0;
                // Zero magnitude stays 0 instead of log10(0). Example: real 3, imaginary 4 gives
                // magnitude 5 and 20 * log10(5) ≈ 13.98 dB.
                if (power != 0) {
                    decibel = (float) (20 * Math.log10(power));
                }
                // The parts are integers, so any non-zero magnitude is at least 1 and decibels are
                // never negative; real 1, imaginary 0 gives exactly 0 dB and still counts as
                // silence.
                if ( decibel > 0 ) zerosOnly = false;
                spectrum.append(decibel);
                if (i < (SPECTRUM_ARRAY_LEN - 1)) {
                    spectrum.append(",");
                }
            }
            if ( zerosOnly ) {
                onZeroRound();
            } else {
                // The first non-silent capture is what marks the visualizer as running for
                // isVisualizing.
                disabled = false;
                debugInterval++;
                spectrum.append("]");
                // Only every 20th sent spectrum is logged.
                if ( debugInterval%20 == 0 ) {
                    Log.d(TAG, "calcSpectrumAndSendAsJSON() called with: data = " + spectrum.toString());
                    debugInterval = 0;
                }
                executor.sendSpectrum(AudioAction.viz, spectrum.toString());
            }
        }

        private void onZeroRound() {
            countZeroRounds++;
            if ( countZeroRounds > ZERO_ROUND_BORDER ) {
                Log.v(TAG, "onZeroRound disable visualizer because no playing audio disabled ");
                // The flag is cleared first so disableVisualizer does not return early and really
                // switches capture off and removes the listener.
                if ( visualizer != null ) disabled = false;
                disableVisualizer();
            }
        }
    }


}
