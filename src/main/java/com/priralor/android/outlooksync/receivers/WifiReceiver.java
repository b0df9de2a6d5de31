/*
 * Starts or stops WiFiSyncService as the network state in a connectivity broadcast changes. On a
 * connection, it starts the service only if the auto sync setting is on and Wi-Fi is fully
 * associated with an address. On a disconnection, it stops the service whatever the setting.
 */
package com.priralor.android.outlooksync.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.priralor.android.outlooksync.R;
import com.priralor.android.outlooksync.services.WiFiSyncService;

public class WifiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        // Broadcasts without network info are ignored entirely.
        if (ni != null) {
            if (ni.isConnected()) {
                SharedPreferences settings = context.getSharedPreferences("android_client_preference",
                        Context.MODE_PRIVATE);
                // A missing setting counts as off.
                boolean autoSyncEnabled = settings.getBoolean(context.getString(R.string.ac_settings_key_auto_sync),
                        false);
                if (autoSyncEnabled) {
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().
                            getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // Any connected network type reaches this point, so these checks require a
                    // completed Wi-Fi association; an IP of 0 means no address has been assigned
                    // yet.
                    if (wifiInfo.getSSID() != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED
                            && wifiInfo.getIpAddress() != 0) {
                        context.getApplicationContext().startService(new Intent(
                                context.getApplicationContext(), WiFiSyncService.class));
                    }
                }
            } else {
                // The stop runs on any reported disconnect, without reading the setting.
                context.getApplicationContext().stopService(new Intent(context.getApplicationContext(),
                        WiFiSyncService.class));
            }
        }
    }


}
