package com.weltavex.stereomicrophone;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.net.Socket;

/**
 * Writes the data of a pipe to a TCP socket.
 * <p>
 * The SocketWriter is launched by {@link ConnectionHandler#startWriter}.
 */
public class SocketWriter implements Runnable {
    private volatile OutputStream output = null;
    private PipedInputStream input = null;
    /**
     * The chunk size matches ConnectionHandler's initial one-second buffer.
     */
    private byte[] buffer = new byte[88200];
    private volatile boolean running = true;
    private int idleCount = 0;
    private Socket socket;

    public SocketWriter(PipedInputStream in, Socket s) throws IOException {
        socket = s;
        output = s.getOutputStream();
        input = in;
        this.running = true;
    }

    /**
     * Closes the socket output stream and the socket and stops the loop.
     */
    void close() {
        // Only the first call closes the stream and socket. Closing the socket also ends
        // ConnectionHandler's blocked socket read.
        try {
            if (output != null) {
                output.close();
                socket.close();
            }
            output = null;
            running = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called after startup.
     * <p>
     * Writes the piped data out to the output stream
     */
    @Override
    public void run() {
        while (running && output != null) {
            try {
                int len = input.read(buffer);
                // a closed pipe is the end of the stream to send
                if (len < 0) {
                    this.close();
                    break;
                }
                if (len > 0) {
                    idleCount = 0;
                    output.write(buffer, 0, len);
                }
            } catch (IOException e) {
                // a broken pipe or a failed send ends the stream for good
                this.close();
                break;
            } catch (NullPointerException e) {
                break;
            }
        }
    }
}
