/*
 * Runs a TCP client that connects to a host and port, sends the command manager's connection info,
 * then reads a character stream, splits it into messages ending in END_OF_MESSAGE and queues them.
 * Each queued message goes to the command manager, and any reply is written back on the same
 * socket. With autoSync the read loop runs on the caller's thread while holding this client's
 * monitor; otherwise it runs on a separate listen thread. Lifecycle events reach a listener as
 * Handler messages. A static object shared by every instance holds the connected and reconnecting
 * flags.
 */
package com.priralor.android.client;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.os.EnvironmentCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AndroidClient {
    public final static String TAG = "AndroidClient";
    public final static String ANDROID_CLIENT_TAG = "AndroidClient";

    public static final int ANDROID_SYNC_VERSION = 9;
    public final static int MAX_ITEMS_COUNT = 50;
    /**
     * Marks the end of one inbound message; the marker stays part of the text that is queued and
     * handed to the command manager.
     */
    public final static String END_OF_MESSAGE = "</command>";

    /**
     * Concurrent because the read loop fills it while disconnect and error clear it from other
     * threads; the head stays queued while it is processed and is removed only afterwards.
     */
    private final Queue<String> messagesQueue = new ConcurrentLinkedQueue<String>();

    private BufferedReader in;
    private BufferedWriter out;

    public Context context = null;
    private CommandManager commandManager = null;

    /**
     * Replaced and nulled only under lock; the read loops copy it into a local before each pass,
     * so a concurrent close cannot null it halfway through a pass.
     */
    private Socket socket = null;
    private String address;
    private int port;

    /**
     * When true, connect blocks the calling thread for the whole session instead of starting a
     * listen thread.
     */
    public boolean autoSync;

    private final Object lock = new Object();
    private Thread listenThread = null;

    private final WeakHandler weakHandler;

    // various states codes
    private static final int EC_LOST_CONNECTION = 0x5B;
    private static final int EC_CONNECTED = 0x5C;
    private static final int EC_DISCONNECTED = 0x5D;
    private static final int EC_COMMAND_RECEIVED = 0x5E;
    private static final int EC_DONE = 0x5F;
    private static final int EC_ERROR = 0x60;
    private static final int EC_SECURITY_EXCEPTION = 0x61;

    /**
     * Static, so the connected and reconnecting flags are shared by every client in the process;
     * only the first constructor creates it.
     */
    private static AndroidClientSocket sSocket;

    public static void appendLog(String comment) {
        Log.i(ANDROID_CLIENT_TAG, "Log: " + comment);
    }

    /**
     * The flags are volatile because the read loop, the connect caller and the static setter touch
     * them from different threads.
     */
    private final class AndroidClientSocket {
        volatile boolean connected = false;
        volatile boolean reconnecting = false;
    }

    /**
     * Holds the listener only weakly, so queued messages do not keep it reachable; once it is
     * collected, incoming events are dropped silently.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<ClientEventsListener> mClientEventsListener;

        WeakHandler(ClientEventsListener clientEventsListener) {
            mClientEventsListener = new WeakReference<ClientEventsListener>(clientEventsListener);
        }

        @Override
        public void handleMessage(Message msg) {
            ClientEventsListener listener = mClientEventsListener.get();
            if (listener != null) {
                switch (msg.what) {
                    case EC_COMMAND_RECEIVED:
                        // obj carries the boxed int that doCommandReceived stored, unboxed here
                        // for the callback.
                        listener.OnCommandReceived((Integer) msg.obj);
                        break;
                    case EC_CONNECTED:
                        listener.OnConnected();
                        break;
                    case EC_DISCONNECTED:
                        listener.OnDisconnected();
                        break;
                    case EC_DONE:
                        listener.OnDone();
                        break;
                    case EC_LOST_CONNECTION:
                        listener.OnLostConnection();
                        break;
                    case EC_ERROR:
                        listener.OnError((String)msg.obj);
                        break;
                    case EC_SECURITY_EXCEPTION:
                        listener.OnSecurityException((String)msg.obj);
                        break;
                }
            }
        }
    }

    public AndroidClient(Context context, ClientEventsListener listener) {
        this(context, false, listener);
    }

    /**
     * Creates the Handler here, so events are delivered through the Looper of the thread that
     * builds the client.
     */
    public AndroidClient(Context context, boolean autoSync, ClientEventsListener listener) {
        this.context = context;
        this.weakHandler = new WeakHandler(listener);
        this.commandManager = new CommandManager();
        this.commandManager.setAndroidClient(this);
        this.autoSync = autoSync;
        if (sSocket == null) {
            sSocket = new AndroidClientSocket();
        }
    }

    /**
     * Static synchronized, so it locks the class, not the client monitor held by an auto-sync
     * session.
     */
    public static synchronized void setReconnecting(boolean reconnecting) {
        sSocket.reconnecting = reconnecting;
    }

    // process the next message in queue
    private void processNextMessage() {
        Log.i(ANDROID_CLIENT_TAG, "Process next message...");
        // Peek rather than poll: a message whose processing throws stays at the head until error
        // clears the queue.
        String message = messagesQueue.peek();
        if (message == null) {
            Log.i(ANDROID_CLIENT_TAG, "Queue empty");
            return;
        }
        try {
            String response = commandManager.processXMLCommand(context, message);
            if (response != null) {
                try {
                    // A failed reply write is only logged; processing moves on to the next
                    // message, and the read loop notices the broken socket later.
                    out.write(response);
                    out.newLine();
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(ANDROID_CLIENT_TAG, e.getMessage());
                }
            }
            // Removes the message just handled, then recurses once per remaining message, so a
            // backlog of n messages nests n calls.
            if (messagesQueue.size() > 0) {
                messagesQueue.poll();
                processNextMessage();
            }
        } catch (Exception e) {
            Log.i(ANDROID_CLIENT_TAG, e.getMessage());
            e.printStackTrace();
            // A SecurityException closes the socket and reports its message; anything else saves a
            // stack trace file and reports its path via error.
            if (e instanceof SecurityException) {
                securityException(e.getMessage());
            } else {
                writeErrorToFile(e);
            }
        }
    }

    private void writeErrorToFile(Exception e) {
        File root = Environment.getExternalStorageDirectory();
        // From Android 10 on, the app-specific external directory replaces the shared external
        // storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            root = context.getExternalFilesDir(null);
        }
        File file = null;
        String fileName = "EPIMSyncErrorLog_" + DateFormat.format("yyyyMMddhhmmss",
                new Date()).toString() + ".txt";

        // If storage is not mounted or printing fails, no file exists below, and error receives an
        // empty string instead of a path.
        String state = EnvironmentCompat.getStorageState(root);
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            file = new File(root, fileName);
            try {
                e.printStackTrace(new PrintStream(file));
            } catch (Exception e1) {
                // Removes a partial file so the exists check below does not report it.
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        if (file != null && file.exists()) {
            error(file.getPath());
        } else {
            error("");
        }
    }

    /**
     * Boxes cType into msg.obj; the handler casts it back to Integer.
     */
    public void doCommandReceived(int cType) {
        Message msg = new Message();
        msg.what = EC_COMMAND_RECEIVED;
        msg.obj = cType;
        weakHandler.sendMessage(msg);
    }

    private void doLostConnection() {
        Log.i(ANDROID_CLIENT_TAG, "Connection lost");
        // Clears the queue before closing, so nothing stale is processed after the listener hears
        // of the loss.
        messagesQueue.clear();
        closeSocket();
        weakHandler.sendEmptyMessage(EC_LOST_CONNECTION);
    }

    private void doConnected() {
        Log.i(ANDROID_CLIENT_TAG, "Doing Connected");
        // During a reconnect the listener is not told about the new connection; the flag is reset
        // afterwards either way.
        if (!sSocket.reconnecting)
            weakHandler.sendEmptyMessage(EC_CONNECTED);
        setReconnecting(false);
    }

    public void doDone() {
        Log.i(ANDROID_CLIENT_TAG, "Done");
        weakHandler.sendEmptyMessage(EC_DONE);
    }

    private void doDisconnected() {
        Log.i(ANDROID_CLIENT_TAG, "Doing Disconnected");
        // Suppressed while reconnecting; unlike doConnected, this does not reset the flag.
        if (!sSocket.reconnecting)
            weakHandler.sendEmptyMessage(EC_DISCONNECTED);
    }

    // the socket has its own lock: an auto sync holds this client's monitor for its whole session
    private void closeSocket() {
        synchronized (lock) {
            if (socket != null) {
                try {
                    // Any failure while flushing or closing is only printed; socket is still
                    // nulled and connected cleared, so the state resets anyway, and a read blocked
                    // on the closed socket throws and ends its loop.
                    out.flush();
                    out.close();
                    in.close();
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                socket = null;
            }
            sSocket.connected = false;
        }
    }

    private void openSocket(SocketAddress socketAddress) throws IOException {
        synchronized (lock) {
            // Set before connecting, so isInProgress reports true during the up to 5000 ms connect
            // timeout; if connect throws, callers clear it through doLostConnection.
            sSocket.connected = true;
            socket = new Socket();
            socket.connect(socketAddress, 5000);
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        }
    }

    // disconnect and reset states
    public void disconnect() {
        // Also runs from the finally of both read loops, so after a lost connection the listener
        // gets OnLostConnection and then OnDisconnected unless reconnecting.
        if (messagesQueue != null)
            messagesQueue.clear();
        closeSocket();
        doDisconnected();
    }

    private void securityException(String message) {
        // Unlike error, this leaves the message queue as it is.
        closeSocket();
        Message msg = weakHandler.obtainMessage(EC_SECURITY_EXCEPTION, message);
        weakHandler.sendMessage(msg);
    }

    private void error(String fileName) {
        if (messagesQueue != null)
            messagesQueue.clear();
        closeSocket();
        Message msg = weakHandler.obtainMessage(EC_ERROR, fileName);
        weakHandler.sendMessage(msg);
    }

    /**
     * Synchronized and entered from synchronized connect, so the client monitor stays held until
     * the session ends and other synchronized calls wait.
     */
    private synchronized void connectOnTheSameThread(final String address, final int port) throws IOException {
        try {
            // A bad address or port throws inside this try too, is reported as a lost connection,
            // and is then rethrown to the caller.
            openSocket(new InetSocketAddress(address, port));
        } catch (Exception e) {
            doLostConnection();
            throw e;
        }

        // Resets the command manager before asking it for the connection info sent as the first
        // line.
        commandManager.reset();

        String response = commandManager.connectedInfo(context);
        Log.i(ANDROID_CLIENT_TAG, "_Resp:");

        if (response != null) {
            Log.i(ANDROID_CLIENT_TAG, response);
            try {
                out.write(response);
                out.newLine();
                out.flush();
            } catch (Exception e) {}
        }
        doConnected();

        int idx;
        int cnt = 0;

        StringBuilder builder = new StringBuilder(4096);

        try {
            char[] buf = new char[4096];
            String subStr = "";
            String tmpStr;
            idx = 0;
            Socket s;
            while ((s = socket) != null && sSocket.connected && !s.isClosed() && s.isConnected()) {

                try {
                    // Appends chunks until the buffer holds the marker at an index above zero;
                    // e.g. "<command a/></com" then "mand>" gives idx 12 on the second read. A
                    // marker at index 0 does not count as found.
                    while ((cnt = in.read(buf)) != -1) {
                        builder.append(buf, 0, cnt);
                        subStr = builder.toString();
                        idx = subStr.indexOf(END_OF_MESSAGE);
                        if (idx > 0) break;
                    }
                } catch (Exception e) {
                    // read failed: a socket still open has lost the connection, a closed one ends the loop
                    if (!s.isClosed()) {
                        doLostConnection();
                        return;
                    }
                    // The loop condition then sees the closed socket and ends the session through
                    // the finally block.
                    continue;
                }

                // -1 means the peer closed the stream.
                if (cnt == -1) {
                    doLostConnection();
                    return;
                }

                // Splits every complete message off the buffer: "<a></command><b></command><c"
                // yields idx 3, queues "<a></command>" and "<b></command>", and leaves "<c" in
                // builder for the next read.
                if (cnt > 0 && idx > 0) {
                    while (idx > 0) {
                        messagesQueue.add(subStr.substring(0, idx + END_OF_MESSAGE.length()));
                        builder = new StringBuilder();
                        if (subStr.length() > (idx + END_OF_MESSAGE.length())) {
                            tmpStr = subStr.substring(idx + END_OF_MESSAGE.length());
                            builder.append(tmpStr);
                            subStr = tmpStr;
                            idx = subStr.indexOf(END_OF_MESSAGE);
                        } else {
                            idx = 0;
                            subStr = "";
                        }
                    }
                }
                // Messages run on the reading thread, so no more input is read until the queue is
                // drained.
                if (messagesQueue.size() > 0) {
                    processNextMessage();
                }
            }
        } catch (Exception e) {
            // Here an unexpected failure reports an empty path; the listen-thread version writes a
            // stack trace file instead.
            error("");
        } finally {
            disconnect();
        }
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    /**
     * True while a socket is open and flagged connected, including during the connect attempt;
     * otherwise true only for an auto-sync client waiting to reconnect.
     */
    public boolean isInProgress() {
        synchronized (lock) {
            if ((socket == null) || !sSocket.connected || socket.isClosed()) {

                return autoSync && sSocket.reconnecting;
            }
            return true;
        }
    }

    public synchronized boolean connect(final String address, final int port) throws IOException {

        // Refuses a second connection; OnDisconnected is sent unless a reconnect is pending, and
        // false is returned.
        if ((socket != null) && sSocket.connected && !socket.isClosed()) {
            doDisconnected();
            return false;
        }

        if (autoSync && sSocket.reconnecting) {
            doDisconnected();
            return false;
        }

        // Ports above 65535 are reported as a lost connection, yet connect still returns true.
        if (port > 0xFFFF) {
            doLostConnection();
            return true;
        }
        messagesQueue.clear();
        this.address = address;
        this.port = port;
        // Returns only after the whole session ends, or throws the connect failure.
        if (autoSync) {
            connectOnTheSameThread(address, port);
        } else {
            // reuse a listen thread that is still alive unless reconnecting
            if (sSocket.reconnecting || listenThread == null
                    || listenThread.getState().equals(Thread.State.TERMINATED)) {
                // Same protocol as connectOnTheSameThread, but without holding the client monitor,
                // and unexpected failures save a stack trace file.
                this.listenThread = new Thread() {
                    @Override
                    public void run() {

                        try {
                            openSocket(new InetSocketAddress(address, port));
                        } catch (Exception e) {
                            doLostConnection();
                            return;
                        }

                        commandManager.reset();

                        String response = commandManager.connectedInfo(context);
                        if (response != null) {
                            try {
                                out.write(response);
                                out.newLine();
                                out.flush();
                            } catch (Exception e) {}
                        }
                        doConnected();

                        int idx;
                        int cnt = 0;

                        StringBuilder builder = new StringBuilder(4096);

                        try {
                            // The socket may already be nulled by a disconnect between opening and
                            // here.
                            if (socket == null) return;

                            char[] buf = new char[4096];
                            String subStr = "";
                            String tmpStr;
                            idx = 0;
                            Socket s;
                            while ((s = socket) != null && sSocket.connected && !s.isClosed() && s.isConnected()) {

                                try {
                                    while ((cnt = in.read(buf)) != -1) {
                                        builder.append(buf, 0, cnt);
                                        subStr = builder.toString();
                                        idx = subStr.indexOf(END_OF_MESSAGE);
                                        if (idx > 0) break;
                                    }
                                } catch (Exception e) {
                                    // read failed: a socket still open has lost the connection, a closed one ends the loop
                                    if (!s.isClosed()) {
                                        doLostConnection();
                                        return;
                                    }
                                    continue;
                                }

                                if (cnt == -1) {
                                    doLostConnection();
                                    return;
                                }

                                if (cnt > 0 && idx > 0) {
                                    while (idx > 0) {
                                        messagesQueue.add(subStr.substring(0, idx + END_OF_MESSAGE.length()));
                                        builder = new StringBuilder();
                                        if (subStr.length() > (idx + END_OF_MESSAGE.length())) {
                                            tmpStr = subStr.substring(idx + END_OF_MESSAGE.length());
                                            builder.append(tmpStr);
                                            subStr = tmpStr;
                                            idx = subStr.indexOf(END_OF_MESSAGE);
                                        } else {
                                            idx = 0;
                                            subStr = "";
                                        }
                                    }
                                }
                                if (messagesQueue.size() > 0) {
                                    processNextMessage();
                                }
                            }
                        } catch (Exception e) {
                            writeErrorToFile(e);
                        } finally {
                            disconnect();
                        }
                    }
                };
            }
            // Only a fresh thread is started; calling start on a reused live thread would throw
            // IllegalThreadStateException.
            if (listenThread.getState().equals(Thread.State.NEW)) {
                listenThread.start();
            }
        }
        return true;
    }

    /**
     * Every callback has an empty default, so a listener overrides only what it needs; calls
     * arrive through WeakHandler on its Looper's thread.
     */
    public abstract static class ClientEventsListener {
        public void OnLostConnection() { }
        public void OnSecurityException(String message) { }
        public void OnError(String fileName) { }
        public void OnCommandReceived(int cType) { }
        public void OnConnected() { }
        public void OnDisconnected() { }
        public void OnDone() { }
    }
}
