/*
 * Runs a capture loop on its own thread. Each frame of FRAME_SIZE samples is filled through as
 * many reads as it takes, then offered to a queue of 64 frames, which WhistleDetector drains
 * through nextFrame. offer never blocks, so when the queue is full the new frame is lost and
 * capture keeps pace with the microphone.
 */
package com.caltaro.whistlephonefinder.detection;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records the microphone as 16-bit mono PCM on its own thread until stopRecording, and queues the
 * samples in frames of FRAME_SIZE for WhistleDetector. Frames that the detector does not take in
 * time are dropped.
 */
public class AudioRecorder extends Thread {
    public static final int SAMPLE_RATE = 44100;
    public static final int FRAME_SIZE = 1024;

    private final BlockingQueue<short[]> frames = new ArrayBlockingQueue<short[]>(64);
    private volatile boolean recording = true;

    @Override
    public void run() {
        // The buffer holds at least FRAME_SIZE*2 bytes, one whole frame of 16-bit samples: 1024
        // samples times 2 bytes is 2048.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME_SIZE * 2);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try {
            audioRecord.startRecording();
            while (recording) {
                short[] frame = new short[FRAME_SIZE];
                int read = 0;
                while (recording && read < FRAME_SIZE) {
                    int n = audioRecord.read(frame, read, FRAME_SIZE - read);
                    // A negative count is an error code from AudioRecord; returning still runs the
                    // finally block, which releases the recorder.
                    if (n < 0) return;
                    read += n;
                }
                frames.offer(frame);
            }
        } finally {
            // stop is called only where recording actually began; release runs in every case,
            // including after a failed read.
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
        }
    }

    /**
     * The next recorded frame, or null when none arrives within the given time.
     */
    short[] nextFrame(long timeoutMs) throws InterruptedException {
        return frames.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public void stopRecording() {
        // The flag is polled only between reads, so the thread ends after the read in progress
        // returns.
        recording = false;
    }
}
