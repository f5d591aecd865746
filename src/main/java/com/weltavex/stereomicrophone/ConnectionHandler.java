/*
 * Runs one accepted audio connection. run first performs a handshake over the socket, exchanging
 * versions, device addresses, sample rate and a clock estimate as little-endian integers. It then
 * posts messages so the main thread can start the writer and the audio objects. After that it
 * reads the peer's PCM in buffer-sized chunks, keeps each chunk's level for getLevel and copies
 * the chunk into the player pipe, while SocketWriter sends whatever the recorder puts into the
 * writer pipe. run posts 1108 when it returns after a rejection, when it leaves its read loop, and
 * when it fails with an IOException.
 */
package com.weltavex.stereomicrophone;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;

class ConnectionHandler implements Runnable{
    private byte[] buffer;
    private Handler handler;
    private Socket socket;
    private boolean running = true;
    private PipedInputStream playerPipeIn, writerPipeIn;
    private PipedOutputStream playerPipeOut, writerPipeOut;
    private InputStream input = null;
    private OutputStream output =null;
    private double level = 0;
    private int sampleRate = 0;
    private long latency = 0;
    private SocketWriter writer = null;
    private Context context;

    /**
     * Data passing from {@link ConnectionAcceptor} Constructor and stored within class.
     *
     * @param s the connected socket
     * @param h receives the messages about this connection.
     */
    ConnectionHandler(Context context, Socket s, Handler h) throws IOException {
        this.context = context;
        socket = s;
        handler = h;
        // Holds one second of 16-bit mono at 44100 Hz until the handshake resizes it to
        // sampleRate*2.
        buffer = new byte[88200];

        // Each pipe holds two buffers, so the writing side can run a full chunk ahead of the
        // reader.
        writerPipeIn = new PipedInputStream(buffer.length*2);
        writerPipeOut = new PipedOutputStream(writerPipeIn);

        playerPipeIn = new PipedInputStream(buffer.length*2);
        playerPipeOut = new PipedOutputStream(playerPipeIn);
    }

    private int readInt() throws IOException {
        byte[] temp = new byte[4];
        for(int bytesRead = 0;bytesRead!=4;){
            // readChunk may return fewer bytes than asked, so the loop adds them up until all 4
            // are in. End of stream throws rather than looping forever.
            bytesRead += readChunk(temp, bytesRead, 4-bytesRead);
        }

        int result = 0;
        for(int i=0;i<4;i++){
            result = result | temp[i] << (i*8);
        }
        result =  result | temp[0];
        return result;
    }

    private long readLong() throws IOException {
        byte[] temp = new byte[8];
        for(int bytesRead = 0;bytesRead!=8;){
            bytesRead += readChunk(temp, bytesRead, 8-bytesRead);
        }

        long result = 0;
        for(int i=0;i<8;i++){
            // Masking with 0xFF stops a negative byte from sign-extending over the higher bits.
            // Bytes 0x2C and 0x01 give 300.
            result = result |(long) (temp[i] & 0xFF) << (i*8);
        }
        return result;
    }

    private int readChunk(byte[] target, int offset, int length) throws IOException {
        int n = input.read(target, offset, length);
        if(n < 0){
            // Turning -1 into an EOFException keeps the counting loops from adding -1 and never
            // reaching their target.
            throw new EOFException("Connection closed during handshake");
        }
        return n;
    }

    private int performHandshake() throws IOException {
        input = socket.getInputStream();
        output = socket.getOutputStream();
        // Disabling Nagle sends the small handshake writes and the audio chunks without waiting to
        // batch them.
        socket.setTcpNoDelay(true);

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String macaddr = wm.getConnectionInfo().getMacAddress();

        //write version code
        Resources res = context.getResources();
        String vcode_raw = res.getString(R.string.version_code);
        // The version string resource must parse as a long. Otherwise a NumberFormatException
        // escapes run, which catches only IOException.
        long vcode = Long.parseLong(vcode_raw);
        writeLong(vcode);

        long otherVersion = readLong();

        //peers below version code 20 are rejected
        if(otherVersion < 20){
            // Rejection happens before any address is sent. run then reports it with 1105 and
            // 1108.
            return -1;
        }

        // Sent as a 4-byte length followed by the bytes.
        writeInt(macaddr.length());
        output.write(macaddr.getBytes("UTF-8"));

        int strlen = readInt();
        // A negative or oversized length is refused before anything is read into buffer.
        if(strlen < 0 || strlen > buffer.length){
            throw new IOException("Invalid address length: " + strlen);
        }

        for(int totalRead = 0;totalRead!=strlen;){
            totalRead += readChunk(buffer, totalRead, strlen-totalRead);
        }

        if(otherVersion >= 20){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String s_srate = prefs.getString("sampleRate", "0");
            // The preference is stored as a string. "0" or a missing key falls back to 44100
            // below.
            sampleRate = Integer.parseInt(s_srate);

            if(sampleRate == 0){
                sampleRate = 44100;
            }

            writeLong(sampleRate);

            int other_SampleRate = (int) readLong();
            if(other_SampleRate <= 0){
                throw new IOException("Invalid sample rate: " + other_SampleRate);
            }
            // Both sides keep the lower rate: 48000 here and 44100 from the peer gives 44100.
            if(other_SampleRate < sampleRate){
                sampleRate = other_SampleRate;
            }

            //otherwise fall back to 44100 Hz
        }else{
            sampleRate = 44100;
        }

        // Resized to one second of 16-bit mono at the agreed rate, e.g. 88200 bytes at 44100 Hz.
        buffer = new byte[sampleRate*2];

        //clock sync
        long beforeTx, totalLatency = 0;
        // Five round trips. Each one sends the local nanoTime, waits for the peer's 8-byte reply
        // and adds the elapsed time. latency ends up holding the time of the last reply.
        for(int i=0; i < 5; i++){
            beforeTx = System.nanoTime();
            writeLong(beforeTx);
            readLong();
            latency = System.nanoTime();

            totalLatency += (latency-beforeTx);
        }
        writeLong(totalLatency);
        long otherLat = readLong();

        totalLatency -= otherLat;

        // The peer's total is subtracted from ours, and the result is taken off the last reply
        // time. For example, a local total of 5 ms and a peer total of 3 ms move it back 2 ms.
        // This is the value getLatency returns.
        latency = latency-totalLatency;
        // 1110 and then 1109 are posted only after latency and sampleRate are final, so the main
        // thread reads the settled values.
        handler.obtainMessage(1110, this).sendToTarget();

        //build reader/writer threads after socket info is exchanged
        handler.obtainMessage(1109, this).sendToTarget();

        return 0;
    }

    private void writeInt(int value) throws IOException {
        for(int i=0;i<4;i++){
            // OutputStream.write keeps only the low 8 bits, so each shift sends the next byte,
            // least significant first.
            output.write(value >> (i*8));
        }
    }

    private void writeLong(long value) throws IOException {
        for(int i=0;i<8;i++){
            output.write((int) (value >> (i*8)));
        }
    }

    /**
     * Stops the processing loop and closes the socket, its streams and the pipes.
     */
    void stop(){
        // After the close, the read loop's IOException finds the socket closed and breaks.
        running = false;
        try {
            input.close();
            output.close();
            socket.close();
            writerPipeOut.close();
            playerPipeOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    int getLevel() {
        return (int) level;
    }

    PipedInputStream getPlayerPipeIn() {
        return playerPipeIn;
    }

    PipedOutputStream getWriterPipeOut() {
        return writerPipeOut;
    }

    int getSampleRate() {
        return sampleRate;
    }

    long getLatency() {
        return latency;
    }

    void startWriter(){
        try {
            writer = new SocketWriter(writerPipeIn, socket);
            new Thread(writer).start();
        } catch (FileNotFoundException e) {
            Log.e("crosstalk", "File not found exception: "+e);
        } catch (IOException e) {
            Log.e("crosstalk", "IO Exception on: "+e);
        }
    }


    @Override
    public void run(){

        try{
            if(performHandshake() < 0){
                // A rejected peer is reported with arg2 -1 and the buffer, then 1108 closes the
                // connection.
                handler.obtainMessage(1105, 0, -1, buffer).sendToTarget();
                handler.obtainMessage(1108, this).sendToTarget();
                return;
            }

            while (running) {
                try {
                    //keep reading until there's no more data
                    int bytesRead = input.read(buffer);
                    // -1 means the peer closed the socket.
                    if (bytesRead == -1) {
                        break;
                    }

                    //read byte so we have a full 16bit chunk
                    if(bytesRead % 2 > 0 ){
                        int singleByte = input.read(buffer, bytesRead, 1);
                        if(singleByte == -1){
                            break;
                        }
                        bytesRead++;
                    }

                    double level = 0;

                    // Same little-endian RMS as the recorder: the sum of squares over the chunk,
                    // divided by the byte count, then the square root.
                    for(int i=0; i < bytesRead; i+=2){

                        short temp = (short) buffer[i+1];
                        temp = (short) ( temp << 8);
                        temp = (short) (temp | (buffer[i] & 0xFF));

                        level += temp * temp;
                    }

                    if(bytesRead > 0){
                        level = level / bytesRead;
                        this.level = Math.sqrt(level);
                        // The chunk goes to the player after the level is updated. The write
                        // blocks while the pipe is full.
                        playerPipeOut.write(buffer, 0, bytesRead);
                        playerPipeOut.flush();
                    }
                } catch (IOException e) {
                    // A closed socket means stop ran, so the loop ends quietly. Otherwise the
                    // connection failed, and a wake lock briefly wakes the screen before the loop
                    // ends.
                    if(socket.isClosed()) {
                        break;
                    }else{
                        running = false;
                        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        PowerManager.WakeLock wl = pm.newWakeLock(
                                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                                        PowerManager.ACQUIRE_CAUSES_WAKEUP,
                                getClass().getName());
                        wl.acquire();
                        wl.release();
                    }
                }
            }
            // Closing the writer also closes the socket before 1108 reports the disconnect. The
            // writer is null when the peer left before the main thread started it.
            if(writer != null){
                writer.close();
            }
            handler.obtainMessage(1108, this).sendToTarget();
        }catch(IOException e){
            //handshake failed: 1108 reports the disconnect
            handler.obtainMessage(1108, this).sendToTarget();
        }
    }
}
