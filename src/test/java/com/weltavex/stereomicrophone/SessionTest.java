/*
 * Runs whole sessions between two simulated phones on loopback. This phone is the real discovery
 * activity with the ShadowWifiDirect shadow. connect announces a peer service, taps it, fakes a
 * formed group and the connected broadcast, and returns the socket end for the peer. Peer runs the
 * app's ConnectionHandler and AudioRecorder on that socket with its own preferences. Every
 * microphone is a Microphone paced to real time, and the speaker listener records every audio
 * write on this side. The choreographer is paused, so the UI advances only through frame, and
 * await pumps frames until a condition holds or 15 seconds pass.
 */
package com.weltavex.stereomicrophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import common.WiFiDirectBroadcastReceiver;
import stubs.ShadowWifiDirect;

/** Two phones on loopback: this one runs the app's screens, the peer the app's connection code. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /** Every microphone hears a steady sample of 1000, little-endian. */
    private static final byte[] SAMPLE = {(byte) 0xE8, 0x03};

    private Application app;
    private ActivityController<WiFiServiceDiscoveryActivity> controller;
    private WiFiServiceDiscoveryActivity activity;
    private ShadowWifiDirect p2p;
    private Peer peer;
    /**
     * played, playedRate and lastPlayed are written from audio threads and read by the test
     * thread, hence the atomic and volatile fields.
     */
    private final AtomicLong played = new AtomicLong();
    private volatile int playedRate;
    private volatile byte[] lastPlayed;
    /**
     * Called for every AudioTrack write on this phone; it keeps the rate and the last buffer and
     * adds the byte count.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        playedRate = format.getSampleRate();
        lastPlayed = data;
        played.addAndGet(data.length);
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Each new AudioRecord gets a Microphone paced to its own sample rate, so both phones'
        // recorders produce audio at real-time speed.
        ShadowAudioRecord.setSourceProvider(record -> new Microphone(record.getSampleRate()));
        ShadowAudioTrack.addAudioDataListener(speaker);
        // The meters animate without end: frames come only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        // Ends the peer's side first. Then this side's session ends through onFragmentExit, and a
        // frame lets the resulting screen change run before the next test.
        if (peer != null) {
            peer.stop();
        }
        if (activity != null) {
            activity.onFragmentExit("ended");
            frame();
        }
        // The listener was added through a static method, so it must be removed or it would keep
        // counting in later tests.
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    private SharedPreferences.Editor settings() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    /**
     * setup creates, starts and resumes the screen with the given PREMIUM_COPY extra; one frame
     * follows, then the P2P shadow is taken.
     */
    private void open(boolean premium) {
        controller = Robolectric.buildActivity(WiFiServiceDiscoveryActivity.class,
                new Intent(app, WiFiServiceDiscoveryActivity.class).putExtra("PREMIUM_COPY", premium)).setup();
        activity = controller.get();
        frame();
        p2p = Shadow.extract(activity.getSystemService(Context.WIFI_P2P_SERVICE));
    }

    private static WifiP2pDevice device(String name, String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        device.status = WifiP2pDevice.AVAILABLE;
        return device;
    }

    private ListView serviceList() {
        Fragment list = activity.getFragmentManager().findFragmentByTag("services");
        // Returns null while no list fragment is attached, which await uses to tell when the list
        // is back.
        return list == null ? null : ((DeviceListFragment) list).getListView();
    }

    private Fragment screen() {
        // The fragment in the root container; during a session the tests expect a ChatFragment
        // there.
        return activity.getFragmentManager().findFragmentById(R.id.container_root);
    }

    /** Runs what is due on the main thread, with the next frame. */
    private static void frame() {
        // Advances the main looper by one frame delay, so the paused choreographer's callbacks,
        // such as the meter animation, get exactly one frame per call.
        ShadowLooper.idleMainLooper(ShadowChoreographer.getFrameDelay().toMillis(), TimeUnit.MILLISECONDS);
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    private static void await(Condition condition) throws Exception {
        // Fails after 15 seconds; between checks it runs a frame and sleeps 20 ms so that
        // background threads can make progress.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            frame();
            Thread.sleep(20);
        }
    }

    /** The peer's service is found and tapped; the group forms with this phone as owner or not. */
    private Socket connect(boolean owner) throws Exception {
        WifiP2pDevice other = device("Pixel", "02:11:22:33:44:55");
        p2p.announceService("Weltavex", "_presence._tcp.local.", other);
        frame();
        frame(); // lays the new row out
        // Tapping row 0 should make the screen call connect on the shadow for that device and show
        // the connecting status.
        shadowOf(serviceList()).performItemClick(0);
        frame();
        assertEquals(other.deviceAddress, p2p.lastConnect.deviceAddress);
        assertEquals("Connecting to service", ((TextView) activity.findViewById(R.id.status_text)).getText().toString());

        // Both phones share loopback, so the owner's address is the loopback address whichever
        // role this phone plays.
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = owner;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        p2p.setConnectionInfo(p2p.channel, info);
        // As client, the app connects to port 4545, so the test opens that server socket before
        // the broadcast and accepts the app's connection. As owner, the app listens there and the
        // test connects instead. A null resource is skipped on close, and only the server socket
        // closes on return; the accepted socket stays open.
        try (ServerSocket ownerSocket = owner ? null : new ServerSocket(4545)) {
            // The connected broadcast reaches WiFiDirectBroadcastReceiver, which requests the info
            // set just above.
            app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(
                    WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
            frame();
            assertTrue(screen() instanceof ChatFragment);
            return owner ? new Socket(InetAddress.getLoopbackAddress(), 4545) : ownerSocket.accept();
        }
    }

    private void assertStreamingBothWays() throws Exception {
        // Both directions carry audio once this phone has played something and the peer has heard
        // something.
        await(() -> played.get() > 0 && peer.heard.get() > 0);
        byte[] last = lastPlayed;
        // The last two bytes played must be the sample, which shows that the audio arrived
        // unaltered and aligned on sample boundaries.
        assertEquals(SAMPLE[0], last[last.length - 2]);
        assertEquals(SAMPLE[1], last[last.length - 1]);
        // The meter reads the peer's level every 100 ms: an RMS of about 707 reads 70.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The level is read from a private field of the chat screen, by reflection.
        assertTrue((float) ReflectionHelpers.getField(screen(), "previousRightLevel") > 70);
    }

    private void assertListBackAndDiscoveringAfter(int discoveries) throws Exception {
        // The session is over once the list fragment is back and discovery has started more times
        // than the count taken before disconnecting; the new list must be empty.
        await(() -> serviceList() != null && p2p.discoveryStarts > discoveries);
        assertTrue(p2p.discovering);
        assertEquals(0, serviceList().getAdapter().getCount());
    }

    private static int wifiLocks(Context context) {
        // Counts the Wi-Fi locks held on the WifiManager of the given context; the session should
        // take one and release it.
        return shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
    }

    private long receivers() {
        // Counts registered receivers of type WiFiDirectBroadcastReceiver, to catch one that is
        // registered twice or left behind.
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver instanceof WiFiDirectBroadcastReceiver).count();
    }

    @Test
    public void onlyWeltavexServicesAreListed() {
        open(false);
        // A service of another type and name is announced alongside the app's, and only the app's
        // should reach the list.
        p2p.announceService("Printer", "_ipp._tcp.local.", device("Office", "02:00:00:00:00:01"));
        p2p.announceService("Weltavex", "_presence._tcp.local.", device("Pixel", "02:11:22:33:44:55"));
        frame();

        ListView list = serviceList();
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Rows show the device name and service name joined by a dash, with the device status on
        // the second line.
        assertEquals("Pixel - Weltavex", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Available", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void asGroupOwnerBothMicrophonesStreamAtTheLowerRateUntilDisconnected() throws Exception {
        // This phone asks for 48000 Hz and the peer for 22050, and the session should play at the
        // lower rate, 22050.
        settings().putString("sampleRate", "48000").commit();
        open(false);
        peer = new Peer(app, "22050");
        peer.run(connect(true));

        assertStreamingBothWays();
        assertEquals(22050, playedRate);
        // With sleepPref left at its default, the session holds a partial wake lock; mFlags is
        // read by reflection.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(wakeLock, "mFlags"));
        assertTrue(wakeLock.isHeld());
        // One Wi-Fi lock is held for the session.
        assertEquals(1, wifiLocks(app));

        int discoveries = p2p.discoveryStarts;
        // button2 opens the disconnect confirmation, and confirming should end the peer's side
        // too.
        activity.findViewById(R.id.button2).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.disconnect_msg), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // peer.ended turns true only when the peer's ConnectionHandler.run returns.
        await(() -> peer.ended);
        assertListBackAndDiscoveringAfter(discoveries);
        assertFalse(wakeLock.isHeld());
        assertEquals(0, wifiLocks(app));
    }

    @Test
    public void asClientBothMicrophonesStreamUntilTheConnectionIsLost() throws Exception {
        // sleepPref 2 should select a screen-dim wake lock instead of a partial one.
        settings().putString("sleepPref", "2").commit();
        open(false);
        peer = new Peer(app, "44100");
        peer.run(connect(false));

        assertStreamingBothWays();
        assertEquals(44100, playedRate);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals(PowerManager.SCREEN_DIM_WAKE_LOCK, (int) ReflectionHelpers.getField(wakeLock, "mFlags"));
        assertTrue(wakeLock.isHeld());

        int discoveries = p2p.discoveryStarts;
        // Here the peer ends the connection, not the user, and that alone should bring this phone
        // back to the list.
        peer.stop();
        assertListBackAndDiscoveringAfter(discoveries);
        assertFalse(wakeLock.isHeld());
        assertEquals(0, wifiLocks(app));
    }

    @Test
    public void aPeerBelowVersion20IsRejected() throws Exception {
        open(false);
        try (Socket old = connect(true)) {
            OutputStream out = old.getOutputStream();
            // The first eight bytes are read as a little-endian long version; 19 is one below the
            // 20 that the test name requires.
            out.write(new byte[]{19, 0, 0, 0, 0, 0, 0, 0});
            await(() -> ShadowAlertDialog.getLatestDialog() != null);
            assertEquals("Incompatible versions", shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        }
    }

    @Test
    public void aPeerLeavingRightAfterTheHandshakeEndsTheSession() throws Exception {
        open(false);
        int discoveries = p2p.discoveryStarts;
        // The handshake written below adds up to 68 bytes: 8 for the version, 4 for the address, 8
        // for the rate and 48 zero bytes.
        try (Socket other = connect(true)) {
            // version 20, no address, 44100 Hz, then zeros for the five clock replies and the total
            other.getOutputStream().write(ByteBuffer.allocate(68).order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(20).putInt(0).putLong(44100).array());
            // Shutting the output makes this phone read end of stream right after the handshake.
            other.shutdownOutput();
            Thread.sleep(500); // the connection ends before the main thread takes it on
            assertListBackAndDiscoveringAfter(discoveries);
        }
    }

    @Test
    public void aSessionLostWhilePausedGivesTheListBackOnResumeWithOneReceiver() throws Exception {
        open(false);
        peer = new Peer(app, "44100");
        peer.run(connect(true));
        assertStreamingBothWays();

        // The peer leaves while this screen is paused, and the session ends in the background; the
        // test sees this when the Wi-Fi lock count reaches zero.
        controller.pause();
        peer.stop();
        await(() -> wifiLocks(app) == 0);
        controller.resume();
        frame();
        assertTrue(serviceList() != null);
        // After resume exactly one WiFiDirectBroadcastReceiver must be registered, neither none
        // nor a duplicate from resuming.
        assertEquals(1, receivers());
    }

    @Test
    public void leavingDuringASessionLetsGoOfTheLocksAndTheReceiver() throws Exception {
        open(false);
        try (Socket other = connect(true)) {
            PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
            assertTrue(wakeLock.isHeld());
            // Destroying the activity mid-session must release the wake lock, the Wi-Fi lock and
            // the receiver, with no frame run in between.
            controller.pause().stop().destroy();
            assertFalse(wakeLock.isHeld());
            assertEquals(0, wifiLocks(app));
            assertEquals(0, receivers());
        }
    }

    @Test
    public void theOwnersConnectionOutlivesTheAcceptorThatHandedItOn() throws Exception {
        settings().putString("sampleRate", "44100").commit(); // loaded, as the main screen has them
        // The owner's side is built directly: a ConnectionAcceptor hands its connection to a
        // handler on this thread in a 1110 message.
        HandlerThread thread = new HandlerThread("owner");
        thread.start();
        BlockingQueue<ConnectionHandler> connected = new LinkedBlockingQueue<>();
        new ConnectionAcceptor(app, new Handler(thread.getLooper(), msg -> {
            if (msg.what == 1110) {
                connected.add((ConnectionHandler) msg.obj);
            }
            return true;
        })).start();
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 4545)) {
            // The client's ConnectionHandler runs on its own thread, with a handler that ignores
            // every message.
            new Thread(new ConnectionHandler(app, socket, new Handler(thread.getLooper(), msg -> true))).start();
            ConnectionHandler owner = connected.poll(15, TimeUnit.SECONDS);
            // The player lags: more arrives than its pipe holds before it reads.
            socket.getOutputStream().write(new byte[200_000]);
            PipedInputStream player = owner.getPlayerPipeIn();
            // Waits until 176,400 bytes sit unread in the player pipe, fewer than the 200,000
            // sent, so the rest is still held back on the way.
            await(() -> player.available() == 176_400);
            // Reading all 200,000 bytes then shows that nothing was lost and that the connection
            // kept delivering after its acceptor passed it on.
            new DataInputStream(player).readFully(new byte[200_000]);
            owner.stop();
        } finally {
            // Quitting the thread stops the looper of both handlers, even if an assertion failed.
            thread.quit();
        }
    }

    @Test
    public void theMicrophoneCancelsEchoAndSendsItsFirstReadWholeAfterTheHeader() throws Exception {
        // Registering an AEC effect makes echo cancellation available, and prepareRecorder reports
        // it with a toast.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
                UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, "echo", "test"));
        // This microphone counts its samples.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Each sample is the count of samples read so far, written little-endian, so the order
            // of the stream can be checked.
            private short next;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i += 2, next++) {
                    buffer[offset + i] = (byte) next;
                    buffer[offset + i + 1] = (byte) (next >> 8);
                }
                return size;
            }
        });
        PipedInputStream pipe = new PipedInputStream(1 << 16);
        // Records at 8000 Hz into the pipe; the third argument gets a nanoTime value where Peer
        // passes connection.getLatency().
        AudioRecorder mic = new AudioRecorder(app, new PipedOutputStream(pipe), System.nanoTime(), 8000);
        mic.prepareRecorder();
        assertEquals("Echo cancellation emabled.", ShadowToast.getTextOfLatestToast());
        mic.start();

        DataInputStream in = new DataInputStream(pipe);
        byte[] header = new byte[16];
        in.readFully(header);
        // Header bytes 8 to 15 hold, little-endian, the length in bytes of the first read that
        // follows.
        long length = ByteBuffer.wrap(header, 8, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        // With 16-bit samples, indices 0 to length / 2 - 1 belong to the first read and length / 2
        // is the next read's first sample; a 640-byte read, for example, gives samples 0 to 319
        // and then 320.
        assertTrue(length > 0);
        // The read's samples, then the first one read after it.
        for (int sample = 0; sample <= length / 2; sample++) {
            // Short.reverseBytes turns the big-endian readShort of DataInputStream back into the
            // little-endian sample.
            assertEquals(sample, Short.reverseBytes(in.readShort()));
        }
        mic.stop();
        pipe.close();
    }

    @Test
    public void theSocketWriterEndsAndClosesTheSocketWhenItsPipeEndsOrBreaks() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            // Runs twice: once with the pipe's writer closed, and once with its thread simply
            // ended without closing.
            for (boolean closed : new boolean[]{true, false}) {
                PipedInputStream pipe = new PipedInputStream();
                PipedOutputStream out = new PipedOutputStream(pipe);
                // The recording thread sends a sample, then closes its end or just ends.
                Thread recording = new Thread(() -> {
                    try {
                        out.write(SAMPLE);
                        if (closed) {
                            out.close();
                        }
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
                recording.start();
                // Joining first means the writing thread is dead before SocketWriter reads. In the
                // second round, PipedInputStream therefore reports a dead writer after the
                // buffered bytes instead of end of stream.
                recording.join();
                try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
                     Socket other = server.accept()) {
                    new Thread(new SocketWriter(pipe, socket)).start();
                    // A five-second read timeout turns a writer that never ends into a failure
                    // instead of a hang.
                    other.setSoTimeout(5000);
                    InputStream in = other.getInputStream();
                    assertEquals(SAMPLE[0], (byte) in.read());
                    assertEquals(SAMPLE[1], (byte) in.read());
                    // Reading -1 shows that SocketWriter ended the socket after forwarding both
                    // bytes.
                    assertEquals(-1, in.read());
                }
            }
        }
    }

    @Test
    public void anUnusableMicrophoneIsReportedAndEndsTheSession() throws Exception {
        // No microphone records at 1000 Hz, and the lower rate wins.
        settings().putString("sampleRate", "1000").commit();
        open(false);
        peer = new Peer(app, "44100");
        peer.run(connect(true));

        // The unusable microphone should surface as a dialog with the no-microphone message.
        await(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.no_microphone), shadowOf(dialog).getMessage().toString());
        int discoveries = p2p.discoveryStarts;
        // Dismissing it with the neutral button ends the session, so the list comes back and the
        // peer ends.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertListBackAndDiscoveringAfter(discoveries);
        await(() -> peer.ended);
    }

    @Test
    public void pushToTalkSendsOnlyWhileTheMicButtonIsHeld() throws Exception {
        // Push-to-talk is switched on, and the premium copy is opened because only that copy
        // enables the setting.
        settings().putBoolean("walkey_talkey", true).commit();
        open(true);
        peer = new Peer(app, "44100");
        peer.run(connect(true));

        await(() -> played.get() > 0);
        // Audio already flows one way; 300 ms more and a frame check that the peer still hears
        // nothing while the button is up.
        Thread.sleep(300);
        frame();
        assertEquals(0, peer.heard.get());

        View mic = activity.findViewById(R.id.microphone_off);
        // A press with no release should start sending.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        await(() -> peer.heard.get() > 0);
    }

    /** Hears the steady sample, and delivers it in real time as a microphone does. */
    private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * The time this source started, so each read can be paced against the audio it has
         * delivered so far.
         */
        private final long start = System.nanoTime();
        private final int sampleRate;
        private long bytes;

        Microphone(int sampleRate) {
            this.sampleRate = sampleRate;
        }

        @Override
        public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++) {
                buffer[offset + i] = SAMPLE[i % 2];
            }
            bytes += size;
            // This is how far the delivered audio runs ahead of the clock: bytes / 2 samples last
            // that many / sampleRate seconds. At 44100 Hz, for example, 88,200 bytes are one
            // second, so a read finishing 0.9 s after start sleeps 100 ms.
            long aheadMillis = (start + bytes / 2 * 1_000_000_000L / sampleRate - System.nanoTime()) / 1_000_000;
            try {
                // A read that falls behind the clock returns at once instead of sleeping for a
                // negative time.
                Thread.sleep(Math.max(aheadMillis, 0));
            } catch (InterruptedException e) {
                // The interrupt flag is restored so that the recording thread can still see it was
                // interrupted.
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }

    /** The other phone: the app's connection code with its own settings, playing what it hears nowhere. */
    private static class Peer implements Handler.Callback {
        final Context context;
        final HandlerThread thread = new HandlerThread("peer");
        final AtomicLong heard = new AtomicLong();
        volatile boolean ended;
        volatile ConnectionHandler connection;
        AudioRecorder mic;

        Peer(Context app, String sampleRate) {
            // Every preferences file that the peer's code opens is redirected to one named peer,
            // so the peer's sample rate stays apart from this phone's.
            context = new ContextWrapper(app) {
                @Override
                public SharedPreferences getSharedPreferences(String name, int mode) {
                    return super.getSharedPreferences("peer", mode);
                }
            };
            // The peer's own sample rate; the session tests expect it to meet this phone's rate at
            // the lower of the two.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sampleRate", sampleRate).commit();
            thread.start();
        }

        void run(Socket socket) throws IOException {
            // Messages from the peer's connection go to handleMessage on the peer's own looper
            // thread.
            ConnectionHandler handler = new ConnectionHandler(context, socket, new Handler(thread.getLooper(), this));
            // run blocks until the session ends, so it runs on its own thread and sets ended when
            // it returns.
            new Thread(() -> {
                handler.run();
                ended = true;
            }).start();
        }

        @Override
        public boolean handleMessage(Message msg) {
            // The 1110 message carries the connected ConnectionHandler; the peer then starts the
            // socket writer, a reading thread and a microphone that writes into the writer's pipe.
            if (msg.what == 1110) {
                connection = (ConnectionHandler) msg.obj;
                connection.startWriter();
                new Thread(this::listen).start();
                // The recorder gets the connection's latency and sample rate.
                mic = new AudioRecorder(context, connection.getWriterPipeOut(), connection.getLatency(), connection.getSampleRate());
                try {
                    mic.prepareRecorder();
                    mic.start();
                } catch (IllegalArgumentException e) {
                    // If no microphone accepts the rate, the peer goes on without one and can
                    // still listen, as in the unusable-microphone test.
                    mic = null;
                }
            }
            return true;
        }

        private void listen() {
            byte[] buffer = new byte[4096];
            try {
                // Counts the bytes arriving from this phone until the pipe ends or fails.
                for (int n; (n = connection.getPlayerPipeIn().read(buffer)) > 0; ) {
                    heard.addAndGet(n);
                }
            } catch (IOException e) {
                // the connection has ended
            }
        }

        /**
         * The null checks cover a peer whose connection never arrived or whose microphone could
         * not open.
         */
        void stop() {
            if (mic != null) {
                mic.stop();
            }
            if (connection != null) {
                connection.stop();
            }
            // Quitting the looper ends the peer's message thread.
            thread.quit();
        }
    }
}
