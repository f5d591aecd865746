/*
 * Captures 16-bit mono microphone audio and writes it to a pipe for sending. prepareRecorder must
 * run first. It sizes the buffer, builds the AudioRecord, checks it with a trial start, attaches
 * noise suppression and echo cancellation, and registers a periodic listener that turns the latest
 * samples into the level read by getLevel. start then launches a high-priority thread that sends a
 * 16-byte header with the first block, then keeps reading and writing until stop clears the
 * recording flag. setSendEnabled gates only the writes, so the microphone is still read while
 * sending is paused.
 */
package com.weltavex.stereomicrophone;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.PipedOutputStream;

import common.AudioInitException;

/**
 * Audio Recorder class for holding mic data into memory.
 * <p>
 * The {@link AudioRecorder} manages the {@link AudioRecord} and allows control of it.
 * <p>
 * The {@link AudioRecorder} is prepared through {@link AudioRecorder#prepareRecorder} and started through
 * {@link AudioRecorder#start}.
 */
public class AudioRecorder {

    /**
     * Holds the header and the PCM. It is sized to twice bufferSize, so a read of bufferSize bytes
     * at offset 16 fits.
     */
    private byte[] buffer;

    private AudioRecord recorder;
    /**
     * Root-mean-square of the last block. The recorder's notification callback updates it and the
     * UI reads it through getLevel.
     */
    private double level = 0;
    /**
     * Volatile because stop runs on a different thread from the loop that checks it.
     */
    private volatile boolean recording = false;
    private int bufferSize;
    /**
     * Set by the recording thread and read by the level listener, which scans that many bytes of
     * buffer.
     */
    private int bytesRead = 0;
    private Context context;
    private PipedOutputStream output;
    private boolean sendEnabled = true;
    /**
     * Reference time subtracted from System.nanoTime to give the timestamp in the header.
     */
    private long startTime;
    private int sampleRate;

    AudioRecorder(Context context, PipedOutputStream out, long startTime, int sampleRate) {
        this.context = context;
        output = out;
        this.startTime = startTime;
        this.sampleRate = sampleRate;
    }

    private void startRecordingThread(PipedOutputStream out) {
        Thread recordingThread = new Thread(new Runnable() {
            public void run() {

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

                try {

                    recorder.startRecording();

                    // The first block starts at offset 16, leaving room for the header written
                    // below.
                    bytesRead = recorder.read(buffer, 16, bufferSize);

                    long time = System.nanoTime() - startTime;

                    //write nanotime header
                    for (int i = 0; i < 8; i++) {
                        // Little-endian: byte i holds bits 8i to 8i+7, so a time of 0x0102 gives
                        // buffer[0]=0x02 and buffer[1]=0x01.
                        buffer[i] = (byte) (time >> (i * 8));
                    }

                    //data length
                    long val = bytesRead;
                    for (int i = 0; i < 8; i++) {
                        // Bytes 8 to 15 hold the PCM length of the first block, also
                        // little-endian. The 16 header bytes are added to the count only after
                        // this.
                        buffer[i + 8] = (byte) (val >> (i * 8));
                    }
                    // the first packet is the header followed by all of its PCM
                    bytesRead += 16;

                    while (recording) {

                        if (sendEnabled) {
                            // While sending is paused, the data read is dropped rather than
                            // queued.
                            out.write(buffer, 0, bytesRead);
                            out.flush();
                        }

                        bytesRead = recorder.read(buffer, 0, 2);
                    }
                } catch (IOException e) {
                    Log.d("crosstalk", "Error writing to socket.");
                    // A failed write ends the loop through stop, which clears recording and
                    // releases the recorder.
                    stop();
                }
            }

        });

        recordingThread.start();
    }

    /**
     * Returns the sound level of the recording
     *
     * @return sound level
     */
    int getLevel() {
        return (int) level;
    }

    /**
     * Readies the recorder for use, but not starting.
     */
    void prepareRecorder() {

        // The minimum is given in bytes for this rate, mono and 16-bit.
        bufferSize = AudioRecord.getMinBufferSize(
                sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        double latencyScalar = 1;
        // With the scalar at 1 this is one second of samples, e.g. 44100 at 44100 Hz. It sets the
        // notification period and the smallest buffer size.
        int reportBufferSamples = (int) (sampleRate * latencyScalar);

        int periodSize = reportBufferSamples;

        //grow the buffer to hold a whole notification period
        if (periodSize > bufferSize) {
            Log.w("crosstalk", "Increasing buffer to hold enough samples " + periodSize + " was: " + bufferSize);
            // From here on bufferSize equals periodSize, e.g. 44100 at 44100 Hz.
            bufferSize = periodSize;
        }

        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);

        // A newly built AudioRecord reports stopped, so any other state means construction failed.
        // The recorder is released before the throw so its handle is not kept.
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
            recorder.release();
            recorder = null;
            throw new AudioInitException("Mic didn't successfully initialize.");
        }

        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            recorder = null;
            throw new IllegalArgumentException("Unable to initialize the Audio Recorder.");
        }
        // A trial start detects a microphone held by another app, because the state then never
        // reaches recording. The recorder is stopped again so that start later begins from the
        // stopped state.
        recorder.startRecording();

        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            recorder.stop();
            recorder.release();
            recorder = null;
            throw new AudioInitException("Mic is in use by another app, therefore can't be accessed!");
        }
        recorder.stop();

        // Effects attach to the recorder's audio session. create can return null where the effect
        // is unsupported, which the null check below handles.
        AudioEffect noise = NoiseSuppressor.create(recorder.getAudioSessionId());

        if(AcousticEchoCanceler.isAvailable()){
            AcousticEchoCanceler ace = AcousticEchoCanceler.create(recorder.getAudioSessionId());
            if(ace != null && ace.setEnabled(true) == AudioEffect.SUCCESS && ace.getEnabled()){
                Toast.makeText(context, "Echo cancellation emabled.", Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(context, "Echo cancellation FAILED.", Toast.LENGTH_LONG).show();
            }
        }

        if (noise != null) {
            noise.setEnabled(true);
        }

        // Calls the listener every periodSize frames, which is once a second with the scalar at 1.
        recorder.setPositionNotificationPeriod(periodSize);

        buffer = new byte[bufferSize * 2];

        AudioRecord.OnRecordPositionUpdateListener listener = new AudioRecord.OnRecordPositionUpdateListener() {

            public void onPeriodicNotification(AudioRecord recorder) {

                    double soundLevel = 0;
                    for (int i = 0; i < bytesRead; i += 2) {

                        // Rebuilds each little-endian sample. The high byte is sign-extended and
                        // shifted, and the low byte is masked so its sign does not spread. Bytes
                        // 0x10 and 0xFF give 0xFF10, which is -240.
                        short temp = (short) buffer[i+1];
                        temp = (short) (temp<<8);
                        temp = (short) (temp | (buffer[i] & 0xFF));

                        soundLevel += temp * temp;
                    }

                    if(bytesRead > 0){
                        // The sum of squares is divided by the byte count and its square root is
                        // stored. When no bytes were read, the previous level stays.
                        soundLevel = soundLevel / bytesRead;
                        level = Math.sqrt(soundLevel);
                    }
            }

            public void onMarkerReached(AudioRecord recorder) {
                Log.d("crosstalk", "marker reached");
            }
        };

        recorder.setRecordPositionUpdateListener(listener);
    }

    public void start() {
        recording = true;
        startRecordingThread(output);
    }

    /**
     * Stops the Recorder
     */
    void stop() {
        // Only a running recorder is stopped and released. Notification 7777 is cancelled either way.
        if (recording) {
            // Cleared first so the recording thread's loop exits.
            recording = false;
            try {
                recorder.stop();
                recorder.release();
            } catch (IllegalStateException e) {
                // An IllegalStateException from the recorder is caught, so the notification is
                // still cancelled below.
                e.getStackTrace();
            }
        }

        //cancel the notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(7777);
        }
    }

    void setSendEnabled(boolean sendEnabled) {
        this.sendEnabled = sendEnabled;
    }

}
