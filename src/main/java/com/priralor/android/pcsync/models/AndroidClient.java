/*
 * Keeps a TCP link to a desktop sync peer and turns its character stream into XML commands. The
 * connect method opens the socket either on a new background thread or, with autoSync, on the
 * calling thread. After connecting it sends CommandManager's connected info, then reads chunks,
 * splits them on the closing command tag and queues each complete command. processNextMessage
 * hands each queued command to CommandManager and writes any reply back. One static
 * AndroidClientSocket is shared by every instance, so the socket and its connected and
 * reconnecting flags are global, and events reach the listener as WeakHandler messages.
 */
package com.priralor.android.pcsync.models;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.os.EnvironmentCompat;

import com.priralor.android.pcsync.managers.CommandManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;

public class AndroidClient {
    public static final String TAG = "AndroidClient";
    public static String logFileName = "epim_log.txt";
    /**
     * Closing tag that ends one command in the stream; each queued message ends with it and
     * includes it.
     */
    public static final String END_OF_MESSAGE = "</command>";
    public static final int ANDROID_SYNC_VERSION = 8;
    public static final int MAX_ITEMS_COUNT = 50;

    /**
     * Handler message codes; each one maps to one listener callback in WeakHandler.handleMessage.
     */
    private static final int EC_MESSAGE_RECEIVED = 90;
    private static final int EC_LOST_CONNECTION = 91;
    private static final int EC_CONNECTED = 92;
    private static final int EC_DISCONNECTED = 93;
    private static final int EC_COMMAND_RECEIVED = 94;
    private static final int EC_DONE = 95;
    private static final int EC_ERROR = 96;
    private static final int EC_SECURITY_EXCEPTION = 97;

    /**
     * Complete commands waiting to be handled, oldest at index 0; cleared on lost connection,
     * error and disconnect.
     */
    private final ArrayList<String> messagesQueue = new ArrayList<>();
    public Context context = null;
    private CommandManager commandManager = null;
    private String address;
    private int port;
    private Thread listenThread = null;

    /**
     * Static, so every AndroidClient shares one socket and one pair of flags; only the first
     * constructor call creates it.
     */
    private static AndroidClientSocket sSocket;
    public boolean autoSync;
    private final WeakHandler weakHandler;

    /**
     * Must run on a thread with a Looper, because WeakHandler uses the no-argument Handler
     * constructor, which throws otherwise; CommandManager gets a back reference to this client.
     */
    public AndroidClient(Context context, boolean autoSync, ClientEventsListener listener) {

        this.context = context;
        weakHandler = new WeakHandler(listener);
        commandManager = new CommandManager();
        commandManager.setAndroidClient(this);
        this.autoSync = autoSync;
        if (sSocket == null) {
            sSocket = new AndroidClientSocket();
        }
    }

    public AndroidClient(Context context, ClientEventsListener listener) {
        this(context, false, listener);
    }

    /**
     * The reconnecting flag silences OnConnected and OnDisconnected, and with autoSync it makes
     * connect refuse. sSocket is null until a client has been constructed.
     */
    public static synchronized void setReconnecting(boolean reconnecting) {
        sSocket.reconnecting = reconnecting;
    }

    /**
     * Handles the head of the queue and recurses until the queue is empty; a message is removed
     * only after CommandManager handled it without throwing. On an exception the message stays
     * queued and processing stops. A SecurityException closes the socket and reports its message;
     * any other exception is logged to a file and reported as an error, which also clears the
     * queue.
     */
    private void processNextMessage() {
        Log.i(TAG, "Process next message...");
        if (messagesQueue.size() == 0) return;
        String xml = messagesQueue.get(0);
        try {
            String resp = commandManager.processXMLCommand(context, xml);

            if (resp != null) {

                try {
                    // Autoflush is on, so println sends the reply at once; a failed write is
                    // ignored and the message still counts as handled.
                    PrintWriter out = new PrintWriter(new BufferedWriter(
                            new OutputStreamWriter(sSocket.socket.getOutputStream())),
                            true);
                    out.println(resp);
                } catch (Exception e) {
                }
            }

            // Checked again, because disconnect, error and lost-connection paths clear the queue.
            if (messagesQueue.size() > 0) {
                messagesQueue.remove(0);
                processNextMessage();
            }
        } catch (Exception ex) {
            if(ex instanceof SecurityException) {
                securityException(ex.getMessage());
            } else {
                writeErrorToFile(ex);
            }
        }
    }

    /**
     * Writes the stack trace to a timestamped text file, then reports it through error, which
     * clears the queue and closes the socket. From Android 10 (Q) the app-specific external
     * directory is used; earlier versions use the shared external storage root.
     */
    private void writeErrorToFile(Exception ex)
    {
        // write error to logfile
        File dirFile = Environment.getExternalStorageDirectory();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dirFile = context.getExternalFilesDir(null);
        }
        File logFile = null;
        // The name is built from the current time down to seconds, so two errors in the same
        // second map to the same file.
        String fileName = "EPIMSyncErrorLog_"+ DateFormat.format("yyyyMMddhhmmss", new Date()).toString()+".txt";
        String state = EnvironmentCompat.getStorageState(dirFile);
        // Only mounted storage is written to; otherwise logFile stays null and the listener gets
        // an empty message.
        if(state.equals(Environment.MEDIA_MOUNTED)){
            logFile = new File(dirFile,fileName);
            try {
                PrintStream ps =new PrintStream(logFile);
                ex.printStackTrace(ps);
            } catch (Exception e1) {
                // A partly created file is deleted, so the check below reports an empty message
                // instead of the path of a broken file.
                if(logFile.exists())
                    logFile.delete();
            }
        }

        if(logFile!=null && logFile.exists())
        {
            error(logFile.getPath());
        }
        else
        {
            error("");
        }
    }

    /**
     * Queues one command and works through the queue at once, on the calling thread.
     */
    private void doMessageReceived(String value) {
        messagesQueue.add(value);
        if (messagesQueue.size() > 0) {
            processNextMessage();
        }
    }

    /**
     * The int is boxed into msg.obj and cast back to Integer in handleMessage.
     */
    public void doCommandReceived(int command) {
        Message msg = new Message();
        msg.what = EC_COMMAND_RECEIVED;
        msg.obj = command;
        weakHandler.sendMessage(msg);
    }

    /**
     * Drops pending commands and closes the shared socket before notifying. It runs on a failed
     * open, at end of stream, or when a read fails on a socket that is still open.
     */
    private void doLostConnection() {
        Log.i(TAG, "Connection lost");
        messagesQueue.clear();
        closeSocket();
        weakHandler.sendEmptyMessage(EC_LOST_CONNECTION);
    }

    /**
     * During a reconnect the listener is not told of the new connection. The flag is cleared
     * either way, so the next disconnect is reported again.
     */
    private void doConnected() {
        Log.i(TAG, "Doing Connected");
        if (!sSocket.reconnecting) {
            weakHandler.sendEmptyMessage(EC_CONNECTED);
        }
        setReconnecting(false);
    }

    public void doDone() {
        Log.i(TAG, "Done");

        weakHandler.sendEmptyMessage(EC_DONE);
    }

    /**
     * Silent while reconnecting, so a reconnect does not show up as a disconnect.
     */
    private void doDisconnected() {
        Log.i(TAG, "Doing Disconnected");
        if (!sSocket.reconnecting) {
            weakHandler.sendEmptyMessage(EC_DISCONNECTED);
        }
    }

    /**
     * Can be called repeatedly: a null socket is skipped and connected is cleared either way.
     * Nulling socket makes the condition of every read loop false.
     */
    private static synchronized void closeSocket() {
        if (sSocket.socket != null) {
            try {
                sSocket.socket.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            sSocket.socket = null;
        }
        sSocket.connected = false;
    }

    /**
     * The connect timeout is 5000 ms. On failure the exception propagates, connected stays false,
     * and socket holds the new unconnected Socket.
     */
    private static synchronized void openSocket(SocketAddress sockAddr) throws IOException {
        sSocket.socket = new Socket();
        sSocket.socket.connect(sockAddr, 5000);
        sSocket.connected = true;
    }

    /**
     * Runs in the finally step of both read loops, so every session ends with OnDisconnected
     * unless a reconnect is in progress.
     */
    public void disconnect() {
        if (messagesQueue != null) messagesQueue.clear();

        closeSocket();

        doDisconnected();
    }

    /**
     * Unlike error, leaves the queue as it is.
     */
    private void securityException(String message) {

        closeSocket();
        Message msg = weakHandler.obtainMessage(EC_SECURITY_EXCEPTION, message);
        weakHandler.sendMessage(msg);
    }

    /**
     * The message is either a log file path or empty.
     */
    private void error(String message) {

        if (messagesQueue != null) messagesQueue.clear();
        closeSocket();
        Message msg = weakHandler.obtainMessage(EC_ERROR, message);
        weakHandler.sendMessage(msg);
    }

    /**
     * Blocking variant used with autoSync: it connects, sends the handshake and reads until the
     * session ends, all on the caller's thread. A failed open reports a lost connection and
     * rethrows to the caller. Failures while reading are reported as an empty error rather than
     * logged to a file, and disconnect runs in every case once connected.
     */
    private synchronized void connectOnTheSameThread(String address, int port) throws IOException {
        try {
            openSocket(new InetSocketAddress(address, port));
        } catch (Exception ex) {
            doLostConnection();
            throw ex;
        }

        // CommandManager is reset before connectedInfo builds the first message sent to the peer.
        commandManager.reset();
        String resp = commandManager.connectedInfo(context);
        Log.i(TAG, "_Resp:");
        if (resp != null) {
            Log.i(TAG, resp);

            try {
                PrintWriter out = new PrintWriter(new BufferedWriter(
                        new OutputStreamWriter(sSocket.socket.getOutputStream())),
                        true);
                out.println(resp);
            } catch (Exception e) {
            }
        }

        doConnected();

        // Chunks of up to 1024 chars are appended until the buffer holds END_OF_MESSAGE or read
        // returns 0 or -1.
        StringBuilder buf = new StringBuilder(4096);
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(sSocket.socket.getInputStream()));
            char rbuf[] = new char[1024];

            // The loop stops once closeSocket has run on any path, since it nulls socket and
            // clears connected.
            while (sSocket.socket != null && sSocket.connected && !sSocket.socket.isClosed() && sSocket.socket.isConnected()) {

                int rlen;
                try {
                    while ((rlen = in.read(rbuf))>0) {
                        buf.append(rbuf,0,rlen);
                        if(buf.indexOf(END_OF_MESSAGE) >= 0)
                            break;
                    }
                    // -1 is end of stream: the peer closed its side.
                    if (rlen == -1) {
                        doLostConnection();
                        break;
                    }
                } catch (Exception e) {
                    // A failed read ends the session: on a socket still open it is a lost connection.
                    if (sSocket.socket != null && !sSocket.socket.isClosed())
                        doLostConnection();
                    break;
                }
                // Splits each complete command off the front of the buffer. For example, buf
                // "<command>A</command><command>B" gives pos 10, queues "<command>A</command>" and
                // leaves "<command>B" in buf, where indexOf gives -1 and ends the loop. When the
                // marker ends the text exactly, pos is set to 0 and buf is left empty. A marker at
                // index 0 is not split off and stays in buf.
                if(rlen>0) {
                    String s = buf.toString();
                    int pos = s.indexOf(END_OF_MESSAGE);
                    while(pos>0) {
                        messagesQueue.add(s.substring(0,pos+END_OF_MESSAGE.length()));
                        buf =new StringBuilder();
                        if(s.length()>pos+END_OF_MESSAGE.length()) {
                            s = s.substring(pos + END_OF_MESSAGE.length());
                            buf.append(s);
                            pos = s.indexOf(END_OF_MESSAGE);
                        }
                        else {
                            pos = 0;
                        }

                    }
                }

                // Commands run on this reading thread, so no new data is read while they are
                // handled.
                if (messagesQueue.size() > 0) {
                    processNextMessage();
                }
            }
        } catch (Exception ex) {
            // An exception outside the inner read, such as getInputStream failing, ends the
            // session as an empty error.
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
     * Returns false without connecting when a live socket already exists or, with autoSync, while
     * reconnecting; both cases first call doDisconnected, which is silent while reconnecting. A
     * port above 65535 reports a lost connection yet returns true. With autoSync the call blocks
     * for the whole session; otherwise the session runs on listenThread and true is returned at
     * once.
     */
    public synchronized boolean connect(final String address, final int port)
            throws IOException {
        if (sSocket.socket != null && sSocket.connected
                && !sSocket.socket.isClosed()) {
            doDisconnected();
            return false;
        }
        if(autoSync && sSocket.reconnecting)
        {
            doDisconnected();
            return  false;
        }
        if (port > 65535) {
            doLostConnection();
            return true;
        }
        messagesQueue.clear();

        this.address = address;
        this.port = port;
        if (autoSync) {
            connectOnTheSameThread(address, port);
            return true;
        }

        // A new thread is built when reconnecting, when none exists, or when the last one has
        // ended. A thread that is still running is kept and, since it is not NEW, is not started
        // again below.
        if (sSocket.reconnecting
                || listenThread == null || listenThread.getState().equals(
                Thread.State.TERMINATED))
            listenThread = new Thread() {
                @Override
                public void run() {

                    try {
                        // Same session as connectOnTheSameThread, except that a failed open only
                        // reports the lost connection and read failures are written to an error
                        // log file.
                        openSocket(new InetSocketAddress(address, port));
                    } catch (Exception ex) {
                        doLostConnection();
                        return;
                    }

                    commandManager.reset();
                    String resp = commandManager.connectedInfo(context);
                    Log.i(TAG, "_Resp:");
                    if (resp != null) {
                        Log.i(TAG, resp);

                        try {
                            PrintWriter out = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(
                                            sSocket.socket.getOutputStream())),
                                    true);
                            out.println(resp);
                        } catch (Exception e) {
                        }
                    }
                    doConnected();

                    StringBuilder buf =new StringBuilder(4096);
                    try {
                        // The socket can already be null if another path closed it after the
                        // handshake.
                        if (sSocket.socket == null)
                            return;

                        BufferedReader in = new BufferedReader(new InputStreamReader(sSocket.socket.getInputStream()));
                        char rbuf[] = new char[1024];

                        while (sSocket.socket != null && sSocket.connected && !sSocket.socket.isClosed()
                                && sSocket.socket.isConnected()) {

                            int rlen;
                            try {
                                while ((rlen = in.read(rbuf))>0) {
                                    buf.append(rbuf,0,rlen);
                                    if(buf.indexOf(END_OF_MESSAGE) >= 0)
                                        break;
                                }
                                if (rlen == -1) {
                                    doLostConnection();
                                    break;
                                }
                            } catch (Exception e) {
                                // A failed read ends the session: on a socket still open it is a lost connection.
                                if (sSocket.socket != null && !sSocket.socket.isClosed())
                                    doLostConnection();
                                break;
                            }

                            if(rlen>0) {
                                String s = buf.toString();
                                int pos = s.indexOf(END_OF_MESSAGE);
                                while(pos>0) {
                                    messagesQueue.add(s.substring(0,pos+END_OF_MESSAGE.length()));
                                    buf =new StringBuilder();
                                    if(s.length()>pos+END_OF_MESSAGE.length()) {
                                        s = s.substring(pos + END_OF_MESSAGE.length());
                                        buf.append(s);
                                        pos = s.indexOf(END_OF_MESSAGE);
                                    }
                                    else {
                                        pos = 0;
                                    }

                                }
                            }

                            if (messagesQueue.size() > 0) {
                                processNextMessage();
                            }
                        }
                    } catch (Exception ex) {
                        writeErrorToFile(ex);
                    } finally {
                        disconnect();
                    }
                }
            };
        if (listenThread.getState().equals(Thread.State.NEW))
            listenThread.start();
        return true;
    }

    /**
     * Callbacks have empty default bodies, so a listener overrides only the events it needs; they
     * run on the looper thread of the handler.
     */
    public static abstract class ClientEventsListener {

        public void OnLostConnection() {

        }

        public void OnConnected() {

        }

        public void OnCommandReceived(int command) {
        }

        public void OnDone() {

        }

        public void OnDisconnected() {

        }

        public void OnError(String message) {
        }

        public void OnSecurityException(String message) {
        }
    }

    /**
     * Static, and it holds the listener weakly, so a pending message does not keep a listener
     * alive; once the listener is collected, events are dropped.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<ClientEventsListener> mClientEventsListener;

        WeakHandler(ClientEventsListener clientEventsListener) {
            mClientEventsListener = new WeakReference<>(clientEventsListener);
        }

        @Override
        public void handleMessage(Message msg) {
            ClientEventsListener clientEventsListener = mClientEventsListener.get();
            if (clientEventsListener != null) {
                // Unknown codes are ignored; obj is cast to Integer or String according to the
                // code.
                switch (msg.what) {
                    case EC_LOST_CONNECTION: clientEventsListener.OnLostConnection();
                        break;

                    case EC_CONNECTED: clientEventsListener.OnConnected();
                        break;

                    case EC_DISCONNECTED: clientEventsListener.OnDisconnected();
                        break;

                    case EC_COMMAND_RECEIVED: clientEventsListener.OnCommandReceived((Integer)msg.obj);
                        break;

                    case EC_DONE: clientEventsListener.OnDone();
                        break;

                    case EC_ERROR: clientEventsListener.OnError((String)msg.obj);
                        break;
                    case EC_SECURITY_EXCEPTION: clientEventsListener.OnSecurityException((String)msg.obj);
                        break;
                }
            }
        }
    }

    /**
     * The flags are volatile because the listen thread and the calling thread both read and write
     * them.
     */
    private final class AndroidClientSocket {
        Socket socket = null;
        volatile boolean connected = false;
        volatile boolean reconnecting = false;
    }
}
