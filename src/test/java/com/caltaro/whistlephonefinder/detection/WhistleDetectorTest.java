/*
 * Tests WhistleDetector at two levels: whistlePeak on single synthetic frames, and the running
 * detector fed a fixed queue of frames through an overridden AudioRecorder, counting how many
 * whistles its listener reports once the queue is drained.
 */
package com.caltaro.whistlephonefinder.detection;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The detector's rules, frame by frame and over frames in a row. */
@RunWith(RobolectricTestRunner.class)
public class WhistleDetectorTest {

    @Test
    public void frameHoldsAWhistleOnlyForALoudTonePeakInTheWhistleRange() {
        // A loud 2000 Hz tone gives a positive peak, while a faint one, a 300 Hz one and a
        // three-tone chord each give -1.
        assertTrue(WhistleDetector.whistlePeak(sound(8000, 2000)) > 0);
        assertEquals(-1, WhistleDetector.whistlePeak(sound(50, 2000)));
        assertEquals(-1, WhistleDetector.whistlePeak(sound(8000, 300)));
        assertEquals(-1, WhistleDetector.whistlePeak(sound(5000, 1200, 1900, 2600)));
    }

    @Test
    public void onlySixSteadyWhistleFramesInARowAreOneWhistle() throws Exception {
        short[] low = sound(8000, 1500);
        short[] high = sound(8000, 3000);
        short[] quiet = new short[AudioRecorder.FRAME_SIZE];
        // Five low frames, then a silent break, three low frames and three high ones, a frequency
        // jump that breaks steadiness; only the closing eight low frames reach six in a row, and
        // they must count once.
        final BlockingQueue<short[]> frames = new LinkedBlockingQueue<short[]>(Arrays.asList(
                low, low, low, low, low, quiet, low, low, low, high, high, high,
                low, low, low, low, low, low, low, low));
        AudioRecorder recorder = new AudioRecorder() {
            @Override
            short[] nextFrame(long timeoutMs) throws InterruptedException {
                return frames.poll(timeoutMs, TimeUnit.MILLISECONDS);
            }
        };
        WhistleDetector detector = new WhistleDetector(recorder);
        final AtomicInteger whistles = new AtomicInteger();
        detector.setListener(whistles::incrementAndGet);
        detector.start();
        while (!frames.isEmpty()) Thread.sleep(10);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, whistles.get());
        detector.stopDetecting();
    }

    /** One frame of tones of the given frequencies, each of the given amplitude. */
    private static short[] sound(int amplitude, int... frequencies) {
        // Each sample is the sum of sines at the recorder's rate times the amplitude; three tones
        // of 5000 stay within 15000, which fits in a short.
        short[] frame = new short[AudioRecorder.FRAME_SIZE];
        for (int i = 0; i < frame.length; i++) {
            double sum = 0;
            for (int frequency : frequencies) {
                sum += Math.sin(2 * Math.PI * frequency * i / AudioRecorder.SAMPLE_RATE);
            }
            frame[i] = (short) (amplitude * sum);
        }
        return frame;
    }
}
