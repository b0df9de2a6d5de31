/*
 * Shows the device's Wi-Fi state and, once Wi-Fi is connected, finds a server to connect to:
 * either by reconnecting to the last good address saved in preferences or by listening for
 * multicast announcements on a background thread, then listing what was heard. A broadcast
 * receiver and onStart both call layoutUpdate, which resets the sections and then chooses between
 * auto-connect, a new scan or showing the stored results. The UI thread and the scan thread share
 * scanning, foundServers, waitDialog and scanSocket; dismissing the wait dialog closes the socket,
 * which ends the scan. The stopped flag is cleared in onStart and set in onSaveInstanceState, and
 * scanForServers does nothing while it is set.
 */
package com.priralor.android.outlooksync.interfaces;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.priralor.android.client.CommandManager;
import com.priralor.android.outlooksync.R;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.openudid.OpenUDID_manager;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MainFragment extends Fragment implements EasyPermissions.PermissionCallbacks {

    private final static int GET_WIFI_SSID_PERMISSION = 1000;

    protected View fragmentView;
    /**
     * Set once an auto-connect or scan has started, so later layout refreshes show the stored
     * results instead of scanning again; cleared when Wi-Fi is not fully connected, so the next
     * connection triggers a fresh scan.
     */
    protected boolean scanPerformed = false;
    public boolean fragmentIsOffline = true;
    protected WifiManager wfm = null;

    /**
     * Registered in onCreateView for Wi-Fi state and network state changes, and unregistered in
     * onDestroy; each event rebuilds the layout.
     */
    protected BroadcastReceiver wifiStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            layoutUpdate();
        }
    };

    EditText currentEdit = null;
    /**
     * True while a scan runs; layoutUpdate returns at once while it is set, so Wi-Fi events cannot
     * restart a scan that is still going.
     */
    private boolean scanning = false;
    /**
     * Starts true so no scan can begin before onStart, and is set again in onSaveInstanceState so
     * no wait dialog is shown after the state has been saved.
     */
    boolean stopped = true;

    /**
     * Filled by the scan thread with the trimmed text of each distinct packet, then rewritten in
     * place by showFoundServers into the "host:port name" form used by the list and its click
     * handlers.
     */
    protected ArrayList<CharSequence> foundServers = new ArrayList<>();

    private Thread scanThread = null;
    WaitCancelDialogFragment waitDialog = null;
    /**
     * Created by the scan thread and closed either by the dismiss listener or by the thread's
     * finally block; closing it makes a blocked receive throw, which ends the scan loop.
     */
    private MulticastSocket scanSocket = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.main_fragment_layout, container, false);
        // On phones the rescan button is sized to fit the shorter screen side.
        if (!((MainActivity)getActivity()).isTablet()) {
            final Button button = fragmentView.findViewById(R.id.main_fragment_rescan_btn);
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point displaySize = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                display.getSize(displaySize);
            } else {
                displaySize.x = display.getWidth();
                displaySize.y = display.getHeight();
            }
            // Converts 32sp to pixels; for example at a scale of 3 this gives 96 px, so on a
            // 1080x1920 screen the button becomes 1080 - 96 = 984 px wide. Using the shorter side
            // keeps that width the same in both orientations.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32, getResources().getDisplayMetrics());
            ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
            layoutParams.width = Math.min(displaySize.x, displaySize.y) - padding;
            button.setLayoutParams(layoutParams);
        }

        TextView textView = fragmentView.findViewById(R.id.main_fragment_no_wifi);
        textView.setText(Html.fromHtml(getString(R.string.you_are_not_connected)));

        textView = fragmentView.findViewById(R.id.main_fragment_what_else);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(Html.fromHtml(getString(R.string.what_else_text)));

        textView = fragmentView.findViewById(R.id.main_fragment_oops_text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(Html.fromHtml(getString(R.string.oops_text)));

        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        wifiFilter.addAction("android.net.wifi.STATE_CHANGE");
        // Must be balanced by the unregisterReceiver call in onDestroy.
        getActivity().registerReceiver(wifiStateChangedReceiver, wifiFilter);
        wfm = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Builds the initial layout; the later waitScrollView call defers the divider check until
        // the views have real heights.
        layoutUpdate();
        waitScrollView();

        OpenUDID_manager.sync(getContext());

        return fragmentView;
    }

    /**
     * Rebuilds the screen from the current Wi-Fi state. Every section is hidden first and the
     * no-Wi-Fi section shown, so any path that does not find a complete connection leaves the
     * no-Wi-Fi view. Skipped entirely during a scan, because the scan thread posts its own call
     * when it ends.
     */
    protected void layoutUpdate() {
        if (scanning) {
            return;
        }
        View mainView = fragmentView.findViewById(R.id.main_fragment_bottom_section);
        mainView.setVisibility(View.GONE);
        TextView textView = fragmentView.findViewById(R.id.main_fragment_ssid);
        textView.setVisibility(View.GONE);
        fragmentView.findViewById(R.id.main_fragment_pc_list_section).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.main_fragment_oops_section).setVisibility(View.GONE);
        View section = fragmentView.findViewById(R.id.main_fragment_no_wifi_section);
        section.setVisibility(View.VISIBLE);
        if (wfm != null) {
            WifiInfo wfi = wfm.getConnectionInfo();
            if ((wfi != null)) {
                String ssid = wfi.getSSID();
                // Counts as connected only when an SSID is present, the supplicant has finished
                // its handshake and an IP address has been assigned.
                if ((ssid != null) && (wfi.getSupplicantState() == SupplicantState.COMPLETED) && (wfi.getIpAddress() != 0)) {
                    // The SSID is reported in double quotes when it is valid UTF-8, so
                    // "\"HomeNet\"" is shown as HomeNet; an unquoted name is shown as is.
                    if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                        ssid = ssid.substring(1, ssid.length() - 1);
                    }
                    section.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(ssid);
                    mainView.setVisibility(View.VISIBLE);
                    ((MainActivity) getActivity()).updateLastSync();
                    fragmentView.findViewById(R.id.main_fragment_rescan_btn).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            scanForServersWithPermissionCheck();
                        }
                    });
                    // No auto-connect or scan is started once the activity has saved its instance
                    // state.
                    if (!((MainActivity) getActivity()).instanceStateSaved) {
                        if (!scanPerformed) {
                            SharedPreferences settings = getContext().getSharedPreferences("AndroidClient",
                                    android.content.Context.MODE_PRIVATE);
                            boolean use_last_ip = settings.getBoolean(MainActivity.PREF_USE_LAST_IP, true);
                            String last_ip = settings.getString(MainActivity.PREF_LAST_GOOD_IP, "");
                            int last_port = settings.getInt(MainActivity.PREF_LAST_GOOD_PORT, 0);
                            // Auto-connects only when that option is on (default true) and both a
                            // non-empty last IP and a positive port were stored; otherwise a
                            // multicast scan is started. scanPerformed is set first so a refresh
                            // that follows does not also start a scan.
                            if (use_last_ip && (last_ip.length() > 0) && (last_port > 0)) {
                                ((MainActivity) getActivity()).tryingLastGood = true;
                                scanPerformed = true;
                                ((MainActivity) getActivity()).connectPressed(last_ip, last_port);
                            } else {
                                scanForServersWithPermissionCheck();
                            }
                        } else {
                            showFoundServers();
                        }
                    }
                } else {
                    // Wi-Fi is present but not fully connected, so the next full connection is
                    // treated as new and scans again.
                    scanPerformed = false;
                }
            }
        }
        // Section visibility may have changed the content height, so the scroll divider is checked
        // again after the next layout pass.
        waitScrollView();
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(wifiStateChangedReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Scans may only start from here on; layoutUpdate runs after this so that an auto-scan on
        // start is not blocked by the stopped flag.
        stopped = false;
        layoutUpdate();
        ((MainActivity)getActivity()).updateLastSync();
        fragmentView.findViewById(R.id.main_fragment_rescan_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scanForServersWithPermissionCheck();
            }
        });
    }

    @Override
    public void onPause() {
        // Dismissing the wait dialog runs its dismiss listener, which closes the scan socket and
        // so stops a running scan when the fragment leaves the foreground. The state-loss variant
        // allows this after the state has been saved.
        if(waitDialog != null) {
            waitDialog.dismissAllowingStateLoss();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        stopped = true;
        super.onSaveInstanceState(outState);
    }

    /**
     * Starts a multicast scan on a new thread, with a cancelable wait dialog in front. It returns
     * without effect during a scan, when stopped, or when Wi-Fi is not fully connected. When the
     * thread ends it posts layoutUpdate, which then calls showFoundServers because scanPerformed
     * is true.
     */
    protected void scanForServers() {
        if (scanning || stopped) {
            return;
        }
        if (wfm == null) {
            return;
        }
        WifiInfo wifiInfo = wfm.getConnectionInfo();
        if (wifiInfo == null) {
            return;
        }
        String name = wifiInfo.getSSID();
        if (name == null) {
            return;
        }
        if (wifiInfo.getSupplicantState() != SupplicantState.COMPLETED) {
            return;
        }
        fragmentView.findViewById(R.id.main_fragment_pc_list_section).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.main_fragment_oops_section).setVisibility(View.GONE);
        if(stopped) {
            return;
        }
        waitDialog = new WaitCancelDialogFragment(getString(R.string.scanning_for_servers), getString(R.string.btn_cancel));
        // Cancelling the dialog clears waitDialog and closes the socket; both stop the receive
        // loop, one through its condition and the other through the exception thrown by receive.
        waitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                waitDialog = null;
                if (scanSocket != null) {
                    scanSocket.close();
                }
            }
        });
        waitDialog.setCancelable(true);
        waitDialog.show(getActivity().getSupportFragmentManager(), null);
        scanPerformed = true;
        // Set here on the UI thread as well as in run, so a layoutUpdate arriving before the
        // thread starts is already ignored.
        scanning = true;
        scanThread = new Thread() {
            private WifiManager.MulticastLock multicastLock = null;

            @Override
            public void run() {
                scanning = true;
                foundServers.clear();
                // The multicast lock lets Wi-Fi deliver multicast packets to the app while the
                // scan runs; it is released in the finally block.
                multicastLock = wfm.createMulticastLock("MCL");
                multicastLock.acquire();
                try {
                    scanSocket = new MulticastSocket(MainActivity.MULTICAST_PORT);
                    scanSocket.joinGroup(InetAddress.getByName(MainActivity.MULTICAST_GROUP));
                    long beginTime = new Date().getTime();
                    SharedPreferences settings = getActivity().getSharedPreferences("AndroidClient",
                            android.content.Context.MODE_PRIVATE);
                    // The preference is in seconds and defaults to 5, giving 5000 ms.
                    int scan_timeout = 1000 * settings.getInt(MainActivity.PREF_SCAN_TIMEOUT, 5);

                    // Runs until the total time passes scan_timeout or the dialog is dismissed.
                    // Each receive may itself block for up to scan_timeout, so when no packets
                    // arrive the receive timeout ends the loop through the exception.
                    while ((scanSocket != null) && ((new Date().getTime() - beginTime) <= scan_timeout) && (waitDialog != null)) {
                        // Packets longer than 100 bytes are truncated to fit the buffer.
                        byte[] buf = new byte[100];
                        DatagramPacket receivedPacket = new DatagramPacket(buf, buf.length);
                        scanSocket.setSoTimeout(scan_timeout);
                        scanSocket.receive(receivedPacket);
                        String message = new String(receivedPacket.getData(), 0, receivedPacket.getLength()).trim();
                        // Duplicates are dropped, since a server may announce itself several times
                        // during one scan.
                        if (!foundServers.contains(message)) {
                            foundServers.add(message);
                        }
                    }
                } catch (Exception e) {
                    // a receive timeout or the socket being closed ends the scan
                } finally {
                    if (multicastLock.isHeld()) {
                        multicastLock.release();
                    }
                    if (scanSocket != null) {
                        scanSocket.close();
                    }
	                // The finally block dismisses the dialog, whether the scan timed out or the
	                // socket failed; if it was already dismissed, waitDialog is null and this is
	                // skipped.
	                if (waitDialog != null) {
		                waitDialog.dismissAllowingStateLoss();
	                }
                    scanning = false;
                    // The activity may be gone if the fragment was detached while the scan ran, in
                    // which case the layout is not refreshed.
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                layoutUpdate();
                            }
                        });
                    }
                }
            }
        };
        scanThread.start();

    }
    /**
     * EasyPermissions calls this method again when the permission is granted, so
     * onPermissionsGranted can stay empty.
     */
    @AfterPermissionGranted(GET_WIFI_SSID_PERMISSION)
    protected void scanForServersWithPermissionCheck() {
        if (hasAccessFineLocationPermission()) {
            Log.d(MainFragment.class.getSimpleName(), "hasAccessFineLocationPermission");
            scanForServers();
        } else {
            SharedPreferences settings = getContext().getSharedPreferences("AndroidClient",
                    android.content.Context.MODE_PRIVATE);
            final String SHOULD_SHOW_FINE_LOCATION_RATIONALE_KEY = "shouldShowFineLocationRationale";
            // Defaults to false, so the first call always requests the permission and records
            // whether a rationale was due at that time.
            boolean shouldShowFineLocationRationale = settings.getBoolean(SHOULD_SHOW_FINE_LOCATION_RATIONALE_KEY, false);
            if (!shouldShowFineLocationRationale) {
                settings.edit().putBoolean(SHOULD_SHOW_FINE_LOCATION_RATIONALE_KEY,
                        shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)).apply();
            }
            if (!shouldShowFineLocationRationale || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                EasyPermissions.requestPermissions(this, getString(R.string.access_fine_location_rationale),
                        GET_WIFI_SSID_PERMISSION, Manifest.permission.ACCESS_FINE_LOCATION);
            } else {
                scanForServers();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Turns raw announcements into "host:port name" entries and fills the server list. It walks
     * backwards so that remove(i) does not shift entries not yet visited.
     */
    protected void showFoundServers() {
        String servUUID = CommandManager.DeviceUuidFactory.getDeviceUuid(getContext()).toString();
        for(int i=foundServers.size()-1; i>=0; --i) {
            String item = foundServers.get(i).toString();
            int uPos = item.indexOf("$UUID$");
            if(uPos >= 0) {
                String uuid = item.substring(uPos  + "$UUID$".length());
                if(servUUID.equalsIgnoreCase(uuid)) {
                    item = item.subSequence(0, uPos).toString();
                    foundServers.set(i, item);
                } else {
                    foundServers.remove(i);
                    continue;
                }
            }
            int spacePos = item.indexOf(' ');
            if(spacePos < 0) {
                foundServers.set(i, item + " (no name)");
            }
        }
        scanThread = null;
        View pcListSection = fragmentView.findViewById(R.id.main_fragment_pc_list_section);
        View oopsSection = fragmentView.findViewById(R.id.main_fragment_oops_section);
        // An empty result shows the oops section, which holds help text, in place of the list.
        if (foundServers.size() == 0) {
            pcListSection.setVisibility(View.GONE);
            oopsSection.setVisibility(View.VISIBLE);
        } else {
            oopsSection.setVisibility(View.GONE);
            LinearLayout pcList = fragmentView.findViewById(R.id.main_fragment_pc_list);
            // Previous rows are removed first, so showing the results again does not duplicate
            // them.
            pcList.removeAllViews();
            int loop = 0;
            for (CharSequence item : foundServers) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View pcitem = inflater.inflate(R.layout.pc_item_layout, null);
                TextView tvName = pcitem.findViewById(R.id.pc_item_name);
                TextView tvIP = pcitem.findViewById(R.id.pc_item_ip);
                String ts = item.toString();
                try {
                    int spacePos = ts.indexOf(' ');
                    // Text after the first space is the display name and text before it is the
                    // "host:port" address; a name may itself contain spaces.
                    String itemName = ts.substring(spacePos + 1);
                    String itemIP = ts.substring(0, ts.indexOf(' '));
                    tvName.setText(itemName);
                    tvIP.setText(itemIP);
                    pcList.addView(pcitem);
                    View pcitemWrapper = pcitem.findViewById(R.id.pc_list_item);
                    // Rows after the first get the topless background, so stacked rows do not draw
                    // a doubled border.
                    if (loop > 0) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            pcitemWrapper.setBackgroundDrawable(getResources().getDrawable(R.drawable.comp_item_topless_bg));
                        } else {
                            pcitemWrapper.setBackground(getResources().getDrawable(R.drawable.comp_item_topless_bg));
                        }
                        if (((MainActivity) getActivity()).isTablet()) {
                            pcitemWrapper.setPadding(0, 0, 0, 0);
                        }
                    }
                    final int loopnum = loop;
                    pcitemWrapper.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                String item = foundServers.get(loopnum).toString();
                                int spacePos = item.indexOf(' ');
                                String[] split = item.substring(0, spacePos).split("\\:");
                                String server = split[0];
                                int port = Integer.valueOf(split[1]);
                                ((MainActivity) getActivity()).connectPressed(server, port);
                            } catch (Exception e) {
                            }
                        }
                    });
                    loop++;
                    pcListSection.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }
            }
            // The list changes the content height, so the divider check is repeated after layout.
            waitScrollView();
        }
    }

    /**
     * Registers a one-shot global layout listener that runs checkScrollView after the next layout
     * pass, when the heights are real rather than zero, and then removes itself. The older removal
     * method is used below Jelly Bean.
     */
    public void waitScrollView() {
        final ScrollView sv = fragmentView.findViewById(R.id.main_fragment_scrollview);
        ViewTreeObserver vto = sv.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkScrollView();
                if(Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    sv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    sv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }
    /**
     * Shows the divider image only when the scroll view's single child is taller than the scroll
     * view, meaning the content can scroll.
     */
    public void checkScrollView() {
        ScrollView sv = fragmentView.findViewById(R.id.main_fragment_scrollview);
        View cv =sv.getChildAt(0);
        ImageView sd = fragmentView.findViewById(R.id.main_fragment_scroll_divider);
        if(sv.getHeight() < cv.getHeight()) {
            sd.setVisibility(View.VISIBLE);
        } else {
            sd.setVisibility(View.GONE);
        }
    }

    private boolean hasAccessFineLocationPermission() {
        return EasyPermissions.hasPermissions(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    /**
     * A denied permission still leads to a scan.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(MainFragment.class.getSimpleName(), "onPermissionsDenied");
        if (requestCode == GET_WIFI_SSID_PERMISSION) {
            scanForServers();
        }
    }
}
