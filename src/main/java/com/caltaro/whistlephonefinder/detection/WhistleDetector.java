/*
 * Pulls frames from the AudioRecorder, scores each with whistlePeak and counts a run of
 * consecutive qualifying frames whose peaks stay within MAX_GLIDE_BINS of each other. At 44100 Hz
 * and 1024 samples a bin is about 43.07 Hz, so the band covers bins 19 (818 Hz) to 92 (3962 Hz),
 * and six frames span about 139 ms. Results reach the listener through a main-thread Handler.
 * stopDetecting both clears the flag and interrupts a waiting poll.
 */
package com.caltaro.whistlephonefinder.detection;

import android.os.Handler;
import android.os.Looper;

/**
 * Examines the recorder's frames on its own thread. A frame sounds like a whistle when it is not
 * silent, its strongest frequency lies between MIN_FREQUENCY and MAX_FREQUENCY, and that peak holds
 * at least MIN_PEAK_SHARE of the frame's spectrum. FRAMES_IN_ROW such frames in a row, each peak
 * close to the one before, are one whistle: the listener is told once, on the main thread. Speech
 * spreads over many harmonics and noise over the whole spectrum, so neither holds such a peak.
 */
public class WhistleDetector extends Thread {
    static final double MIN_FREQUENCY = 800;
    static final double MAX_FREQUENCY = 4000;
    static final double MIN_PEAK_SHARE = 0.6;
    /**
     * This is the root-mean-square of the raw 16-bit samples, out of a full scale of 32767;
     * quieter frames are rejected before any FFT.
     */
    static final double MIN_RMS = 100;
    static final int FRAMES_IN_ROW = 6;
    /** How far, in spectrum bins, the pitch may glide from one frame to the next. */
    static final int MAX_GLIDE_BINS = 3;

    private final AudioRecorder recorder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile WhistleListener listener;
    /**
     * Read both by the loop and by each posted task, which checks it again so a whistle posted
     * just before stopDetecting is not delivered.
     */
    private volatile boolean detecting = true;

    public WhistleDetector(AudioRecorder recorder) {
        this.recorder = recorder;
    }

    public void setListener(WhistleListener listener) {
        this.listener = listener;
    }

    public void stopDetecting() {
        detecting = false;
        interrupt();
    }

    @Override
    public void run() {
        int inRow = 0;
        int lastPeak = -1;
        try {
            while (detecting) {
                short[] frame = recorder.nextFrame(100);
                // A timeout yields null; looping again lets a cleared flag end the thread even
                // when no audio arrives.
                if (frame == null) continue;
                int peak = whistlePeak(frame);
                if (peak < 0) {
                    inRow = 0;
                } else if (inRow > 0 && Math.abs(peak - lastPeak) > MAX_GLIDE_BINS) {
                    // A peak that jumps more than three bins, about 129 Hz, starts a new run with
                    // this frame as its first.
                    inRow = 1;
                } else {
                    inRow++;
                }
                lastPeak = peak;
                // The test is equality rather than >=, so it fires once per run: a whistle of ten
                // frames counts up to 10 but posts only when the count reaches 6, and another post
                // needs a break first.
                if (inRow == FRAMES_IN_ROW) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Copied to a local so that the null check and the call use the same
                            // listener.
                            WhistleListener whistleListener = listener;
                            if (detecting && whistleListener != null) {
                                whistleListener.onWhistleDetected();
                            }
                        }
                    });
                }
            }
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * The spectrum bin of the frame's whistle-like peak, or -1 when the frame holds none.
     */
    static int whistlePeak(short[] frame) {
        int n = frame.length;
        double[] re = new double[n];
        double[] im = new double[n];
        double sum = 0;
        for (int i = 0; i < n; i++) {
            sum += (double) frame[i] * frame[i];
            // Hann window, so that a tone's energy stays within a few bins.
            re[i] = frame[i] * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (n - 1)));
        }
        // Example: a frame whose samples all sit at ±100 has an RMS of exactly 100 and passes,
        // since only values below MIN_RMS are rejected.
        if (Math.sqrt(sum / n) < MIN_RMS) return -1;
        fft(re, im);

        double[] power = new double[n / 2];
        double total = 0;
        // Bin 0, the constant offset, is skipped so a DC bias cannot win the peak; for real input
        // the bins above n/2 mirror those below and are not scanned.
        int peak = 1;
        for (int k = 1; k < n / 2; k++) {
            power[k] = re[k] * re[k] + im[k] * im[k];
            total += power[k];
            if (power[k] > power[peak]) peak = k;
        }
        double aroundPeak = 0;
        // The share counts the peak and two bins either side, clamped to the scanned range,
        // because the window spreads one tone over neighbouring bins; a pure tone then holds
        // nearly all of total.
        for (int k = Math.max(1, peak - 2); k <= Math.min(n / 2 - 1, peak + 2); k++) {
            aroundPeak += power[k];
        }
        double frequency = (double) peak * AudioRecorder.SAMPLE_RATE / n;
        boolean whistle = frequency >= MIN_FREQUENCY && frequency <= MAX_FREQUENCY
                && aroundPeak >= MIN_PEAK_SHARE * total;
        return whistle ? peak : -1;
    }

    /**
     * In-place radix-2 FFT; the length must be a power of two.
     */
    private static void fft(double[] re, double[] im) {
        // Reorders both arrays into bit-reversed index order so the butterflies below can work in
        // place; for n = 8, index 1 (001) swaps with 4 (100) and 3 (011) with 6 (110).
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        // Combines pairs of ever larger blocks. The output is not scaled by 1/n, which leaves
        // unchanged the power ratios that whistlePeak relies on.
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(angle * k);
                    double wi = Math.sin(angle * k);
                    int a = i + k;
                    int b = a + len / 2;
                    double xr = re[b] * wr - im[b] * wi;
                    double xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
    }
}
