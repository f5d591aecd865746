/*
 * Runs the client end of a session on its own thread. It opens a socket to the group owner's
 * address on port 4545 and hands that socket to a ConnectionHandler, whose run keeps this thread
 * busy until it returns.
 */
package com.weltavex.stereomicrophone;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The client side of a connection: connects to the group owner, where {@link ConnectionAcceptor}
 * listens, and runs a {@link ConnectionHandler} on that socket.
 */
public class ClientThread extends Thread {
    private final Context context;
    private final Handler handler;
    private final InetAddress address;

    public ClientThread(Context context, Handler handler, InetAddress groupOwnerAddress) {
        this.context = context;
        this.handler = handler;
        this.address = groupOwnerAddress;
    }

    @Override
    public void run() {
        try {
            // The handler runs on this thread rather than a new one, so the thread ends when the
            // handler's run returns.
            new ConnectionHandler(context, new Socket(address, 4545), handler).run();
        } catch (IOException e) {
            // A failed connection ends without a message.
            Log.d("crosstalk", "Client connection failed: " + e);
        }
    }
}
