/*
 * Finds a desktop sync server on the local Wi-Fi network and runs a sync with it through
 * AndroidClient. When Wi-Fi is connected, layoutUpdate either reconnects to the last address that
 * worked, which is kept in preferences, or starts a background thread that listens for multicast
 * announcements and collects them in foundServers. After the scan, showFoundServers filters that
 * list and shows each entry as a tappable row, and a tap leads to connectPressed. The
 * clientListener callbacks, passed to AndroidClient, show and hide the progress dialog through
 * allDisable and allEnable, store the last good address and the last sync time, and refresh
 * widgets. Several boolean flags shared by these paths (scanPerformed, tryingLastGood,
 * gotConnected, connectStarted, scanning) decide which path runs and which error is shown.
 */
package com.priralor.android.pcsync.activities;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.activities.EpimPreferenceActivity;
import com.priralor.android.outlooksyncm.managers.LanguageManager;
import com.priralor.android.outlooksyncm.managers.WidgetsManager;
import com.priralor.android.pcsync.managers.CommandManager;
import com.priralor.android.pcsync.models.AndroidClient;
import com.priralor.android.pcsync.models.DeviceUuidFactory;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Date;

import org.openudid.OpenUDID_manager;

public class PCSyncActivity extends AppCompatActivity {

    public static final String TAG = "PCSyncActivity";

    public final static int AC_MULTICAST_PORT = 10101;                                                  //Multicast port for automatic PC detection
    public final static String AC_MULTICAST_GROUP = "224.15.1.80";                            //Multicast group for automatic PC detection

    /**
     * Created once in onCreate and reused for every connect. onStop disconnects it only when
     * connectStarted is true.
     */
    protected AndroidClient androidClient = null;

    /**
     * Set to true once a scan or a reconnect to the last good address has started, so later
     * layoutUpdate calls redisplay the list instead of scanning again. It is reset when Wi-Fi
     * drops and on Back.
     */
    protected boolean scanPerformed = false;
    /**
     * True while the automatic reconnect to the saved address is in progress. OnConnected uses it
     * to add that address to the list. lostConnection uses it to start a scan after the error
     * dialog is dismissed.
     */
    protected boolean tryingLastGood = false;
    /**
     * Lets lostConnection tell a failure before the connection was made apart from a connection
     * lost during the sync. Each of the two cases shows a different dialog.
     */
    protected boolean gotConnected = false;

    protected WifiManager wifiManager = null;
    /**
     * Created lazily by allDisable and set to null by allEnable, so each sync gets a fresh dialog.
     * OnConnected and OnCommandReceived update its message while it exists.
     */
    protected ProgressDialog statusDialog = null;
    /**
     * Cleared in OnConnected and set when the server queries tasks or notes. OnDone reads these
     * two flags to decide which widgets to refresh and which content broadcasts to send.
     */
    private boolean tasksSynced = false;
    private boolean notesSynced = false;
    /**
     * Set before the scan thread starts and cleared by it. While it is true, layoutUpdate and
     * scanForServers return at once.
     */
    private boolean scanning = false;
    /**
     * Entries have the form "ip:port name". Before showFoundServers filters them, an entry may
     * carry a "$UUID$" suffix. The scan thread fills the list, showFoundServers rewrites it in
     * place, and the row click handlers index into it by position.
     */
    protected ArrayList<CharSequence> foundServers = new ArrayList<CharSequence>();
    /**
     * The scanning progress dialog. Its dismiss listener sets it to null, and the scan loop stops
     * as soon as it sees null, so cancelling the dialog ends the scan.
     */
    ProgressDialog waitDialog = null;
    private Thread scanThread = null;
    /**
     * Shared by the scan thread and the wait dialog's dismiss listener. The listener closes the
     * socket, so a blocking receive ends with an exception and the thread moves to its cleanup.
     */
    private MulticastSocket multicastSocket = null;
    /**
     * Holds the result of androidClient.connect. Every callback that ends a session resets it to
     * false.
     */
    private boolean connectStarted;
    /**
     * Read from theme attributes in onCreate. activeTextColor colours the detected-servers label.
     */
    private int activeTextColor;
    private int tertiaryTextColor;

    protected final AndroidClient.ClientEventsListener clientListener = new AndroidClient.ClientEventsListener() {
        public void OnConnected() {                                                                 //"Connected"
            gotConnected = true;
            tasksSynced = false;
            notesSynced = false;

            if (androidClient != null) {
                try {
                    // The address and port of the connection that just succeeded, read back from
                    // the client.
                    String lastGoodIp = androidClient.getAddress();
                    int lastGoodPort = androidClient.getPort();

                    // After a successful automatic reconnect no scan has run, so the address is
                    // added to the list as "ip:port ip", with the IP doubling as the name, unless
                    // an entry with the same prefix already exists.
                    if (tryingLastGood) {
                        tryingLastGood = false;

                        if (!existsServerWithIPPort(lastGoodIp, lastGoodPort)) {
                            foundServers.add(lastGoodIp + ":" + lastGoodPort + " " + lastGoodIp);
                        }

                        showFoundServers();
                    }

                    // Stored as the last good address, which layoutUpdate tries on the next visit.
                    // The port key's spelling, with a double underscore, must match the key used
                    // in layoutUpdate exactly.
                    SharedPreferences settings = getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = settings.edit();
                    prefEditor.putString("ac_pref_key_last_good_ip", lastGoodIp);
                    prefEditor.putInt("ac_pref__key_last_good_port", lastGoodPort);
                    prefEditor.commit();
                } catch (Exception e) {
                    /* silent fail */
                }
            }

            tryingLastGood = false;
            // allDisable shows the progress dialog and keeps the screen on. The message is then
            // switched to the connected text.
            allDisable();
            statusDialog.setMessage(getString(R.string.ac_connected_to));
        }

        public void OnDisconnected() {
            allEnable();
            gotConnected = false;
            connectStarted = false;
        }                                  //"Disconnected"

        public void OnCommandReceived(int commandType) {                                                  //Command of specified type received
            if (statusDialog != null) {
                // commandType is used as an ordinal of CommandManager.CommandType. A value outside its
                // range throws here.
                switch (CommandManager.CommandType.values()[commandType]) {
                    // Each server query updates the progress message and records which content was
                    // synced, for OnDone.
                    case SERVER_QUERIES_TASKS:
                        statusDialog.setMessage(getString(R.string.ac_synchronizing_todos));
                        tasksSynced = true;
                        break;
                    case SERVER_QUERIES_NOTES:
                        statusDialog.setMessage(getString(R.string.ac_synchronizing_notes));
                        notesSynced = true;
                        break;
                    default:
                        break;
                }
            }
        }

        public void OnLostConnection() {                                                            //"Server closed connection"
            // lostConnection reads gotConnected and tryingLastGood, so it has to run before the
            // lines below reset them.
            lostConnection();
            tryingLastGood = false;
            gotConnected = false;
            connectStarted = false;
        }

        public void OnError(final String path) {                                                    //Error occurred
            allEnable();
            gotConnected = false;
            connectStarted = false;

            // Before Android 10, a failure with either storage permission missing shows a dialog
            // that leads to the app's settings page, and returns without showing the error-log
            // dialog.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                int permissionReadStorage = ContextCompat.checkSelfPermission(
                        PCSyncActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                int permissionWriteStorage = ContextCompat.checkSelfPermission(
                        PCSyncActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionReadStorage != PackageManager.PERMISSION_GRANTED ||
                        permissionWriteStorage != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PCSyncActivity.this);
                    builder.setTitle(R.string.ac_synchronization_failed);
                    builder.setMessage(getString(R.string.ac_error_write_access_explanation));
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });

                    AlertDialog dialogError = builder.create();
                    dialogError.show();
                    return;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(PCSyncActivity.this);
            builder.setTitle(R.string.ac_synchronization_failed);
            // path is the error log file, or empty when none was written. It is shown in the
            // message and attached as a content URI if the user sends it to support.
            builder.setMessage(String.format(getString(R.string.ac_error_info), path));
            builder.setNegativeButton(R.string.ok, null);
            builder.setPositiveButton(R.string.ac_send_to_support,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // A content URI is attached only if the log file exists. Otherwise
                            // EXTRA_STREAM is null and the email is sent without an attachment.
                            // The authority string has to match a FileProvider configured for the
                            // app, or getUriForFile throws.
                            File f = new File(path);
                            Uri u = f.exists() ? FileProvider.getUriForFile(PCSyncActivity.this, "com.priralor.android.outlooksync.provider", f) : null;

                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("vnd.android.cursor.dir/email");
                            sendIntent.putExtra(Intent.EXTRA_EMAIL,
                                    new String[]{"errors@support.example"});
                            sendIntent.putExtra(Intent.EXTRA_STREAM, u);
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Android EPIM sync error log");
                            startActivity(Intent.createChooser(sendIntent, "Send email..."));
                        }
                    });

            AlertDialog dialogError = builder.create();
            dialogError.show();
        }

        public void OnSecurityException(String message) {
            // Closes the progress dialog and shows the snackbar that leads to the app's permission
            // settings.
            allEnable();
            gotConnected = false;
            showExplanation();
        }

        public void OnDone() {                                                                      //Syncronization has finished
            long lastSyncTimestamp;

            allEnable();
            SharedPreferences settings = getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = settings.edit();
            // The completion time is saved under the same key that layoutUpdate reads when it
            // rebuilds the last-sync label.
            lastSyncTimestamp = System.currentTimeMillis();
            prefEditor.putLong("ac_pref_key_last_sync_time", lastSyncTimestamp);
            prefEditor.commit();

            TextView tvLastSync = findViewById(R.id.last_sync_text);
            if (tvLastSync != null) {
                if (lastSyncTimestamp != 0) {
                    // The label joins the locale's long date and time formats, so a sync might
                    // read, for example, "March 3, 2021 14:05" inside the label text.
                    tvLastSync.setText(String.format(
                            getString(R.string.ac_last_sync_label), DateFormat.getLongDateFormat(getApplicationContext()).format(new Date(lastSyncTimestamp)) + " " + DateFormat.getTimeFormat(getApplicationContext()).format(new Date(lastSyncTimestamp))));
                } else {
                    tvLastSync.setText(String.format(
                            getString(R.string.ac_last_sync_label), getString(R.string.ac_never)));
                }

            }

            // Widgets are refreshed and a content-changed broadcast is sent only for the data the
            // server actually queried during this session.
            if (tasksSynced) {
                WidgetsManager.updateToDoWidgets(getApplicationContext());
                Intent contentIntent = new Intent("todotree_content_changed");
                sendBroadcast(contentIntent);
            }
            if (notesSynced) {
                WidgetsManager.updateNoteWidgets(getApplicationContext());
                Intent contentIntent = new Intent("notes_content_changed");
                sendBroadcast(contentIntent);
            }

            gotConnected = false;
            connectStarted = false;
            Toast.makeText(getApplicationContext(), R.string.ac_synchronization_successful,
                    Toast.LENGTH_SHORT).show();
        }
    };

    protected BroadcastReceiver wifiStateChangedReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The language is updated before super.onCreate and setContentView, so the layout is
        // inflated after the change.
        LanguageManager.updateLanguage(getApplicationContext(), null);
        super.onCreate(savedInstanceState);

        // On API 18 and above, the orientation is locked to the one the activity started in. The
        // USER_ variants still allow the reversed direction, for example landscape to reverse
        // landscape.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Configuration config = getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            }
        }
        this.setContentView(R.layout.ac_main_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        connectStarted = false;

        // Reruns layoutUpdate on every Wi-Fi state or network state change. It is registered below
        // and unregistered in onDestroy, and those two calls must stay paired.
        wifiStateChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                layoutUpdate();
            }
        };

        // The attribute order sets the indices read below: index 0 is the active colour and index
        // 1 the tertiary colour, with black and dark grey as fallbacks.
        int []inAttr = {R.attr.activeText_color, R.attr.tertiaryText_color};
        TypedArray styleAttrs = this.getTheme().obtainStyledAttributes(inAttr);
        activeTextColor = styleAttrs.getColor(0, Color.BLACK);
        tertiaryTextColor = styleAttrs.getColor(1, Color.DKGRAY);
        styleAttrs.recycle();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiStateChangedReceiver, intentFilter);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Service.WIFI_SERVICE);

        if (androidClient == null) {
            androidClient = new AndroidClient(this, clientListener);
        }

        layoutUpdate();

        OpenUDID_manager.sync(this);
    }

    /**
     * Rebuilds the main screen from the stored last sync time and the current Wi-Fi state. With
     * Wi-Fi connected it starts discovery, tries the saved address, or redisplays the found
     * servers. It runs from onCreate, onRestart, the Wi-Fi receiver and the end of each scan.
     */
    protected void layoutUpdate() {
        LanguageManager.updateLanguage(getApplicationContext(), null);
        if (scanning) {
            return;
        }

        setTitle(R.string.ac_app_name);
        SharedPreferences settings = getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);

        TextView tvLastSync = findViewById(R.id.last_sync_text);
        if (tvLastSync != null) {
            long lastSyncTimestamp = settings.getLong("ac_pref_key_last_sync_time", 0);
            if (lastSyncTimestamp != 0) {
                tvLastSync.setText(String.format(
                        getString(R.string.ac_last_sync_label), DateFormat.getLongDateFormat(this).format(new Date(lastSyncTimestamp)) + " " + DateFormat.getTimeFormat(this).format(new Date(lastSyncTimestamp))));
            } else {
                tvLastSync.setText(String.format(
                        getString(R.string.ac_last_sync_label), getString(R.string.ac_never)));
            }
        }

        Button refreshBtn = findViewById(R.id.rescan_btn);
        // Starts with the "no Wi-Fi" text at a smaller size. The text is replaced below only when
        // a completed Wi-Fi connection is found.
        String disconnectedStr = getString(R.string.ac_wifi_no);
        TextView connectedTV = findViewById(R.id.wifi_connected);
        connectedTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        connectedTV.setMovementMethod(LinkMovementMethod.getInstance());
        connectedTV.setText(Html.fromHtml(disconnectedStr));
        TextView detectedTV = findViewById(R.id.detected_tv);

        boolean ssidPresent = false;
        String ssid;

        if (wifiManager != null) { //Otherwise no WiFi adapter
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                ssid = wifiInfo.getSSID();
                if (ssid != null) {
                    // The network counts as connected only when the supplicant has finished its
                    // handshake and an IP has been assigned. getIpAddress returns 0 until then.
                    if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED && wifiInfo.getIpAddress() != 0) {
                        ssidPresent = true;
                    }
                }

                if (ssidPresent) {
                    String txt = "<font color=\"#3D85C6\"><b>" + ssid + "</b></font>";
                    connectedTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
                    connectedTV.setMovementMethod(LinkMovementMethod.getInstance());
                    connectedTV.setText(Html.fromHtml(txt));

                    refreshBtn.setVisibility(View.VISIBLE);
                    refreshBtn.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            scanForServers();
                        }
                    });

                    if (!scanPerformed) {
                        SharedPreferences discoveryPrefs = getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
                        boolean useLastIP = discoveryPrefs.getBoolean("ac_pref_key_use_last_ip", true);
                        String lastGoodIp = discoveryPrefs.getString("ac_pref_key_last_good_ip", "");
                        int lastGoodPort = discoveryPrefs.getInt("ac_pref__key_last_good_port", 0);

                        if (!useLastIP || lastGoodIp.length() <= 0 || lastGoodPort <= 0) {
                            scanForServers();
                        } else {
                            // scanPerformed is set so that a Wi-Fi broadcast arriving during the
                            // reconnect attempt only redisplays the list and does not start a
                            // scan.
                            tryingLastGood = true;
                            scanPerformed = true;
                            connectPressed(lastGoodIp, lastGoodPort);
                        }
                    } else {
                        showFoundServers();
                    }
                } else {
                    // Without a connection the flag is cleared, so the next Wi-Fi connection
                    // triggers discovery again, and the detected-servers label is hidden.
                    scanPerformed = false;
                    detectedTV.setVisibility(View.GONE);
                }
            }
        }

        findViewById(R.id.last_sync_text).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The rescan button gets the same listener here as in layoutUpdate, so it also works when
        // layoutUpdate found no Wi-Fi and attached none. scanForServers returns at once in that
        // state.
        final Button scanBtn = findViewById(R.id.rescan_btn);
        scanBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                scanForServers();
            }
        });
    }

    private boolean existsServerWithIPPort(String ip, int port) {
        boolean serverExists = false;

        for (CharSequence serverDescription : foundServers) {
            if (serverDescription.toString().startsWith(ip + ":" + port + " ")) {
                serverExists = true;
            }
        }
        return serverExists;
    }

    /**
     * Closes the progress dialog and picks one of three messages. A failed automatic reconnect
     * falls back to a scan, a failed manual or listed connect shows a plain error, and a
     * connection lost after it was made shows only the error title. Exceptions from building or
     * showing any of these dialogs are ignored.
     */
    protected void lostConnection() {
        allEnable();

        if (!gotConnected) {
            if (tryingLastGood) {
                try {
                    AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(R.string.ac_connection_error).setMessage(R.string.ac_connection_error_unable).setCancelable(true).setPositiveButton(R.string.ok, null);
                    AlertDialog dlg = b.create();
                    // Dismissing the dialog, by OK or by cancelling, starts discovery, so a stale
                    // saved address leads to a fresh scan.
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            scanForServers();
                        }
                    });
                    dlg.show();
                } catch (Exception e) { }
            } else {
                try {
                    AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(R.string.ac_connection_error).setMessage(R.string.ac_connection_error_text).setCancelable(true).setPositiveButton(R.string.ok, null);
                    AlertDialog dlg = b.create();
                    dlg.show();
                } catch (Exception e) { }
            }
        } else {
            try {
                AlertDialog.Builder b = new AlertDialog.Builder(this).setMessage(R.string.ac_connection_error).setCancelable(true).setPositiveButton(R.string.ok, null);
                AlertDialog dlg = b.create();
                dlg.show();
            } catch (Exception e) { }
        }
    }

    /**
     * Keeps the screen on and shows the spinner dialog. The dialog is not cancelable, so it stays
     * until allEnable runs from one of the client callbacks or from onStop.
     */
    protected void allDisable() {
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setTitle(getString(R.string.ac_app_name));

        try {
            if (statusDialog == null) {
                statusDialog = new ProgressDialog(this);
            }
            statusDialog.setTitle(R.string.ac_sync_in_progress);
            statusDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            statusDialog.setMessage(getString(R.string.ac_connecting));
            statusDialog.setCancelable(false);
            statusDialog.show();
        } catch (Exception e) { /* silent fail */ }

    }

    /**
     * Dismisses the progress dialog if it is showing. The finally block always sets the field to
     * null, even if the dismiss throws, so the next allDisable creates a new dialog.
     */
    protected void allEnable() {
        try {
            if (statusDialog != null) {
                if (statusDialog.isShowing()) {
                    statusDialog.dismiss();
                }
            }
        } catch (Exception e) {
            /* silent fail */
        } finally {
            statusDialog = null;
        }

        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        // Leaving the screen ends a started connection, and allEnable clears the dialog and the
        // keep-screen-on flag.
        if (connectStarted) {
            androidClient.disconnect();
        }

        allEnable();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(wifiStateChangedReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * When the contacts sync type is "phone", both the read and write contacts permissions are
     * required. Without them the snackbar is shown and no connection is attempted. Otherwise the
     * address is saved, the progress dialog is shown and the client connects.
     */
    protected void connectPressed(String address, int port) {
        //Check permissions
        SharedPreferences discoveryPrefs = getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
        String syncType = discoveryPrefs.getString("ac_pref_key_contacts_type", "epim");
        if (syncType.equals("phone")) {
            int permissionReadContact = ContextCompat.checkSelfPermission(
                    this, Manifest.permission.READ_CONTACTS);
            int permissionWriteContact = ContextCompat.checkSelfPermission(
                    this, Manifest.permission.WRITE_CONTACTS);

            if (permissionReadContact != PackageManager.PERMISSION_GRANTED ||
                    permissionWriteContact != PackageManager.PERMISSION_GRANTED) {
                showExplanation();
                return;
            }
        }

        SharedPreferences.Editor prefEditor;

        SharedPreferences settings = getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
        prefEditor = settings.edit();
        prefEditor.putString("last_ip", address + ":" + port);
        prefEditor.commit();

        allDisable();

        try {
            connectStarted = androidClient.connect(address, port);
            // If connect reports that it did not start, the lost-connection path runs directly.
            // That closes the progress dialog and shows the connection error.
            if (!connectStarted) {
                clientListener.OnLostConnection();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // Refreshes the screen when the activity comes back from the stopped state, because the
        // layoutUpdate call in onCreate does not run again.
        layoutUpdate();
        super.onRestart();
    }

    /**
     * Returns without doing anything when a scan is already running, when there is no Wi-Fi
     * manager or connection info, when the SSID is null, or when the supplicant is not in the
     * completed state. Otherwise it shows a cancelable wait dialog and listens on the multicast
     * group on a background thread.
     */
    protected void scanForServers() {
        if (scanning) {
            return;
        }

        TextView detectedTV = findViewById(R.id.detected_tv);
        detectedTV.setVisibility(View.GONE);

        if (wifiManager == null) {
            return;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return;
        }
        String ssid = wifiInfo.getSSID();
        if (ssid == null) {
            return;
        } else {
            if (wifiInfo.getSupplicantState() != SupplicantState.COMPLETED) {
                return;
            }
        }

        try {
            waitDialog = new ProgressDialog(this);
            waitDialog.setMessage(getString(R.string.ac_scanning_for_servers));
            waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Cancel only dismisses the dialog. Any dismissal, by this button, by Back or by the
            // scan thread, runs the listener below, which sets waitDialog to null and closes the
            // socket. Either change ends the scan loop.
            waitDialog.setButton2(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        if (dialog != null) {
                            if (((Dialog) dialog).isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    } catch (Exception e) {
                    /* silent fail */
                    }
                }
            });
            waitDialog.setCancelable(true);
            waitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    waitDialog = null;
                    if (multicastSocket != null) {
                        multicastSocket.close();
                    }
                }
            });
            waitDialog.show();

        } catch (Exception e) { /* silent fail */ }

        // Both flags are set on the UI thread before the thread starts, so a second tap or a Wi-Fi
        // broadcast returns immediately.
        scanPerformed = true;
        scanning = true;

        scanThread = new Thread() {
            // A Wi-Fi multicast lock is held for the duration of the scan, so the Wi-Fi stack
            // passes multicast packets up to the socket. The finally block releases it.
            private WifiManager.MulticastLock multicastLock = null;

            @Override
            public void run() {
                scanning = true;
                // The list is cleared on the background thread, and the UI thread reads it only
                // after the scan ends, through layoutUpdate.
                foundServers.clear();

                multicastLock = wifiManager.createMulticastLock("MCL");
                multicastLock.acquire();

                try {
                    multicastSocket = new MulticastSocket(AC_MULTICAST_PORT);
                    multicastSocket.joinGroup(InetAddress.getByName(AC_MULTICAST_GROUP));

                    long startTime = (new Date()).getTime();
                    long currentTime;

                    SharedPreferences discoveryPrefs = getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
                    // The timeout setting is a number of seconds stored as a string. The default
                    // "5" gives 5000 ms. A non-numeric value throws, and the catch below ends the
                    // scan with an empty list.
                    String scanTimeoutStr = discoveryPrefs.getString("ac_pref_key_scan_timeout", "5");
                    int scanTimeoutMs = Integer.parseInt(scanTimeoutStr) * 1000;

                    do {
                        if (multicastSocket == null) {
                            break;
                        }
                        currentTime = (new Date()).getTime();
                        // currentTime - startTime is the elapsed time in ms, e.g. with a 5000 ms timeout,
                        // 5000 - 5001 < 0 stops the loop.
                        if ((scanTimeoutMs - (currentTime - startTime)) < 0) {
                            break;
                        }
                        if (waitDialog == null) {
                            break;
                        }
                        // Each announcement is read into a 100-byte buffer, so a longer datagram
                        // is truncated. The trimmed text becomes the entry, and a duplicate is not
                        // added twice.
                        byte msg[] = new byte[100];
                        final DatagramPacket pkt = new DatagramPacket(msg, msg.length);
                        // Each receive can block for the full timeout, so a scan can last almost
                        // twice the setting. For example, a packet at 4.9 s is followed by another
                        // wait of up to 5 s. The SocketTimeoutException this raises, like a closed
                        // socket, ends the loop through the catch.
                        multicastSocket.setSoTimeout(scanTimeoutMs);
                        multicastSocket.receive(pkt);
                        String foundIp = (new String(pkt.getData(), 0, pkt.getLength())).trim();
                        if (!foundServers.contains(foundIp)) {
                            foundServers.add(foundIp);
                        }
                    } while (true);
                } catch (Exception e) {
                } finally {
                    // Cleanup always runs. It releases the lock, dismisses the wait dialog if it
                    // is still showing, clears scanning and then posts layoutUpdate to the UI
                    // thread. With scanPerformed set, that call shows the found servers if Wi-Fi
                    // is still connected.
                    if (multicastLock != null && multicastLock.isHeld()) {
                        multicastLock.release();
                    }
                    try {
                        if (waitDialog != null) {
                            if (waitDialog.isShowing()) {
                                waitDialog.dismiss();
                            }
                        }
                    } catch (Exception e) {
                    /* silent fail */
                    } finally {
                        waitDialog = null;
                    }
                    // scanning has to be false before the posted layoutUpdate runs, because
                    // layoutUpdate returns at once while it is true.
                    scanning = false;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            layoutUpdate();
                        }
                    });
                }
            }
        };
        scanThread.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ac_sync_main_menu, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.manual_ip_menu_item) {
            manualConnect();
            return true;
        } else if (item.getItemId() == R.id.menu_help) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The help page opens in whatever app handles ACTION_VIEW. If none can, startActivity
            // throws and its message is shown in a toast.
            intent.setData(Uri.parse("http://help.example/help/troubleshooting2.htm"));
            try {
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
            return true;
        } else if (item.getItemId() == R.id.menu_settings) {
            // onActivityResult does not check EPIM_PREF_REQUEST. It reads the theme and language
            // flags from the returned extras.
            startActivityForResult(new Intent(this, EpimPreferenceActivity.class), EpimPreferenceActivity.EPIM_PREF_REQUEST);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Entries carrying the "$UUID$" marker are kept only when the text after it equals this
     * device's UUID, compared case-insensitively, and the marker is then stripped. An entry
     * without a space gets " (no name)" appended. The loop runs backwards, so remove(i) does not
     * shift entries it has not visited yet.
     */
    protected void showFoundServers() {
        String deviceUuid = DeviceUuidFactory.getDeviceUuid(this).toString();

        for (int i = foundServers.size() - 1; i >= 0; i--) {
            String entry = foundServers.get(i).toString();
            int index = entry.indexOf("$UUID$");
            if (index >= 0) {
                String entryUuid = entry.substring(index + 6);
                if (!deviceUuid.equalsIgnoreCase(entryUuid)) {
                    foundServers.remove(i);
                    continue;
                } else {
                    entry = entry.subSequence(0, index).toString();
                    foundServers.set(i, entry);
                }
            }
            if (entry.indexOf(' ') < 0) {
                foundServers.set(i, entry + " (no name)");
            }
        }

        scanThread = null;

        final TextView detectedTV = findViewById(R.id.detected_tv);
        detectedTV.setTextColor(activeTextColor);
        LinearLayout layout = findViewById(R.id.found_pcs_list);
        // Old rows are removed, so repeated calls do not stack duplicate rows.
        layout.removeAllViews();
        int serverCount = 0;
        detectedTV.setVisibility(View.VISIBLE);

        if (foundServers.size() == 0) {
            // With no servers found, the not-detected text is shown in light grey as HTML, with
            // clickable links enabled.
            detectedTV.setTextColor(Color.parseColor("#CCCCCC"));
            String txt = getString(R.string.ac_not_detected);
            detectedTV.setMovementMethod(LinkMovementMethod.getInstance());
            detectedTV.setText(Html.fromHtml(txt));
        } else {
            detectedTV.setText(R.string.ac_detected_pcs);

            for (CharSequence srv : foundServers) {
                boolean validServerDescription = true;
                LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View convertView = inflater.inflate(R.layout.ac_server_row, null);

                // Top separator line only before the first listed server
                if (serverCount == 0) {
                    ImageView topLine = convertView.findViewById(R.id.server_row_top_line);
                    topLine.setVisibility(View.VISIBLE);
                }

                TextView srvName = convertView.findViewById(R.id.server_row_label);
                TextView srvInfo = convertView.findViewById(R.id.server_row_value);
                String srvStr = srv.toString();
                String srvDescription = "";
                String srvAddress = "";

                try {
                    // Splits at the first space. The part before it is the "ip:port" address, and
                    // the rest is the display name.
                    srvDescription = srvStr.substring(srvStr.indexOf(' ') + 1);
                    srvAddress = srvStr.substring(0, srvStr.indexOf(' '));
                } catch (Exception e) {
                    /* silent fail */
                    validServerDescription = false;
                }
                if (validServerDescription) {
                    srvName.setText(srvDescription);
                    srvInfo.setText(srvAddress);

                    layout.addView(convertView);
                    convertView.setClickable(true);
                    // By this point every entry contains a space, so each one gets a row, and
                    // serverCount equals the entry's index in foundServers. The click handler
                    // relies on that match.
                    final int index = serverCount;
                    convertView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The size check covers a list that a later scan has cleared or shrunk
                            // before this row is tapped.
                            if (foundServers.size() > index) {
                                String ip = foundServers.get(index).toString();
                                ip = ip.substring(0, ip.indexOf(' '));
                                String addressParts[] = ip.split("\\:");
                                ip = addressParts[0];
                                int port = Integer.valueOf(addressParts[1]);
                                connectPressed(ip, port);
                            }
                        }
                    });
                    serverCount++;
                }
            }

            layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows an address and port dialog prefilled from "last_ip". If that value is empty or does
     * not split into exactly two parts, the IP is left blank and the port defaults to 21114. Note
     * that the positive button is labelled Cancel and the negative button is labelled Connect.
     */
    public void manualConnect() {
        /* Prefill with the last used address */
        String lastIP;
        SharedPreferences discoveryPrefs = getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
        lastIP = discoveryPrefs.getString("last_ip", "");
        AlertDialog.Builder builder;
        try{
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.ac_connect_manually);
            builder.setMessage(R.string.ac_enter_ip_address);
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.ac_manual_connect_layout, null);
            final EditText ipText = dialogView.findViewById(R.id.ip_address_edit);
            final EditText portText = dialogView.findViewById(R.id.port_edit);

            if (lastIP.trim().length() == 0 || lastIP.split("\\:").length != 2) {
                ipText.setText("");
                portText.setText("21114");
            } else {
                ipText.setText(lastIP.split("\\:")[0]);
                portText.setText(lastIP.split("\\:")[1]);
            }

            builder.setView(dialogView);
            builder.setPositiveButton(getString(R.string.cancel), null);
            builder.setNegativeButton(getString(R.string.ac_connect), null);
            final AlertDialog dialog = builder.create();

            // This listener is attached directly to the Connect button, replacing the dialog's
            // default handler. A button clicked through this listener does not dismiss the dialog
            // automatically, so the dialog stays open after invalid input.
            View.OnClickListener connectListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ipText.getText().toString().length() == 0 || portText.getText().toString().length() == 0) {
                        Toast.makeText(getApplicationContext(), getString(R.string.ac_toast_ip_empty),
                                Toast.LENGTH_LONG).show();
                    } else {
                        String ipAndPort = ipText.getText().toString() + ":" + portText.getText().toString();
                        String[] ipAndPortParts = ipAndPort.split("\\:");
                        // An address that itself contains ':' splits into more than two parts and
                        // is rejected. For example, "fe80::1" joined with ":21114" gives four
                        // parts.
                        if (ipAndPortParts.length != 2) {
                            Toast.makeText(getApplicationContext(), getString(R.string.ac_toast_invalid_ip)
                                    , Toast.LENGTH_LONG).show();
                        } else {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context
                                    .INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(ipText.getWindowToken(), 0);
                            imm.hideSoftInputFromWindow(portText.getWindowToken(), 0);
                            String address = ipAndPortParts[0];
                            int port;
                            try {
                                port = Integer.valueOf(ipAndPortParts[1]);
                                // Ports outside 0–65535 and non-numeric text both fall to the
                                // catch. There allEnable closes any progress dialog, a toast is
                                // shown, and the dialog stays open for correction.
                                if (port > 65535 || port < 0) {
                                    throw new Exception();
                                }
                                connectPressed(address, port);
                            } catch (Exception e) {
                                allEnable();
                                Toast.makeText(getApplicationContext(), getString(R.string.ac_toast_invalid_port),
                                        Toast.LENGTH_LONG).show();
                                return;
                            }

                            // The dialog is dismissed only after a valid port has been passed to
                            // connectPressed.
                            try {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            } catch (Exception e) { }
                        }
                    }
                }
            };

            // The Connect listener is attached in onShow and the Cancel listener after show(),
            // because getButton returns null until the dialog has been shown.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    b.setOnClickListener(connectListener);
                }
            });
            dialog.show();
            Button bCancel = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            bCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context
                            .INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ipText.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(portText.getWindowToken(), 0);
                    try {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } catch (Exception e) { /* silent fail */ }
                }
            });

        } catch (Exception e) { /* silent fail */ }
    }

    /**
     * A long snackbar anchored to the container view. Its action opens the app's details page in
     * system settings, where permissions can be granted. It is used both for missing contacts
     * permissions and for security exceptions from the client.
     */
    void showExplanation() {
        Snackbar.make(findViewById(R.id.container), R.string.ac_contacts_access_explanation,
                Snackbar.LENGTH_LONG)
                .setAction(R.string.settings, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the settings screen reports a theme or language change, the activity is recreated.
        // The recreate call is posted, so it runs after this callback has returned rather than
        // inside it.
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                if (bundle.getBoolean("theme_changed", false) || bundle.getBoolean
                        ("language_changed", false)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PCSyncActivity.this.recreate();
                        }
                    }, 1);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        scanPerformed = false;
        super.onBackPressed();
    }
}
