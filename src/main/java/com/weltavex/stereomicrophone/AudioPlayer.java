/*
 * Plays 16-bit mono PCM read from a pipe through a streaming AudioTrack. The constructor sizes
 * both the track and the read buffer to the platform's minimum buffer size, and mutes output
 * unless the mute_speaker preference is false. On its own thread, run blocks on the pipe, starts
 * the track once the first read returns, and then writes each chunk until the pipe ends or stop
 * clears the flag.
 */
package com.weltavex.stereomicrophone;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.PipedInputStream;

class AudioPlayer implements Runnable {
    private boolean playing = true;
    private PipedInputStream input;
    private byte[] buffer;
    AudioTrack track;

    AudioPlayer(Context context, PipedInputStream in, int sampleRate) {

        input = in;

        int size = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

        track = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size,
                AudioTrack.MODE_STREAM);

        // The read buffer is as large as the track's buffer, so one read never holds more than the
        // track was built for.
        buffer = new byte[size];

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean muted = prefs.getBoolean("mute_speaker", true);
        if (muted) {
            // Muting sets the volume to zero but keeps the track playing, so the pipe is still
            // drained.
            track.setStereoVolume(0f, 0f);
        }
    }

    void stop() {
        playing = false;

        // Stop and release happen only while the track is not in the stopped state.
        if (track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
            track.stop();
            track.release();
        }
    }

    @Override
    public void run() {
        try {
            int bytesRead;

            //fill buffer
            bytesRead = input.read(buffer);

            track.play();

            // A closed pipe reads -1 and ends playback.
            while (playing && bytesRead >= 0) {
                //read byte so buffer is always in pairs of 16 bit chunks
                if(bytesRead % 2 >0 ){
                    // An odd count would split a sample, so one more byte is read into the slot
                    // after the chunk. A -1 here means the pipe closed in the middle of a sample.
                    int singleByte = input.read(buffer, bytesRead, 1);
                    if(singleByte == -1){
                        break;
                    }
                    bytesRead++;
                }

                track.write(buffer, 0, bytesRead);

                //fill buffer
                bytesRead = input.read(buffer);
            }
        } catch (IOException e) {
            // A failed pipe read, for example after the connection's thread has ended, stops and
            // releases the track.
            this.stop();
        }
    }

}
