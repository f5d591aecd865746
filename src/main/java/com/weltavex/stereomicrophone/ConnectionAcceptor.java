package com.weltavex.stereomicrophone;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import common.SocketSetupException;

/**
 * Creates TCP Socket Handler Thread Pool and collects remote endpoint details.
 * <p>
 * The {@link ConnectionAcceptor} is passed a handle to the shared data handling message {@link Handler}.
 */
public class ConnectionAcceptor extends Thread {
    /**
     * The fixed pool of 10 threads has an unbounded queue, although run hands over only one
     * connection.
     */
    private final int poolSize = 10;
    private ServerSocket serverSocket = null;
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(poolSize, poolSize, 10, TimeUnit.SECONDS, new LinkedBlockingQueue());
    private Handler handler;
    private Context context;

    /**
     * Opens the server socket.
     * <p>
     * Stops the pool of socket connectors if the socket can't be opened.
     */
    public ConnectionAcceptor(Context context, Handler h){
        this.context = context;
        try {
            // Listens on TCP port 4545. On failure the pool is shut down and SocketSetupException
            // is thrown, so no acceptor exists to start.
            serverSocket = new ServerSocket(4545);
            handler = h;

            Log.d("crosstalk", "Socket Started");
        } catch (IOException e) {
            Log.d("TAG", "Unable to create a server socket.");
            e.printStackTrace();
            pool.shutdownNow();
            throw new SocketSetupException(e.toString());
        }
    }

    /**
     * Accepts a single connection and hands it to a {@link ConnectionHandler}.
     * <p>
     * Closes the server socket afterwards and shuts the pool down, letting the handler run on.
     */
    @Override
    public void run(){
        try{
            Log.d("crosstalk", "Launching the Server I/O handler.");
            //launch a socket reader thread.
            pool.execute(new ConnectionHandler(context, serverSocket.accept(), handler));
        }catch(IOException e){
            try {
                if(serverSocket != null && !serverSocket.isClosed()){
                    serverSocket.close();
                }
            } catch (IOException ex) {
                e.printStackTrace();
            }
            pool.shutdownNow();
            Log.d("crosstalk", "Pool shutdown complete on IOError.");
        }
        // Reached on both paths. After the catch path the isClosed check skips a second close.
        try{
            if(serverSocket != null && !serverSocket.isClosed()){
                serverSocket.close();
            }
        }catch(IOException e){
            e.getStackTrace();
        }
        pool.shutdown();
        Log.d("crosstalk", "Pool shutdown complete on thread death.");
    }
}
