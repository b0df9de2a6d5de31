/*
 * Shows the sync settings as an eleven-row list drawn by a hand-written ListAdapter: section
 * headers sit at positions 0, 5 and 8, and the other rows cover last-IP use, scan timeout, auto
 * sync, its interval, and the source and target accounts for events and contacts. Row values are
 * read on every draw from SharedPreferences stores and from EventsManager, ContactsManager and
 * AccountManager. A click either flips a checkbox and saves it at once, or opens an AlertDialog
 * whose choice is saved and then followed by updateSettingsList, which redraws the rows. Account
 * rows and their dialogs first check five contacts, calendar and accounts permissions; while any
 * is missing, the rows show a notice and the dialogs request the permissions instead of opening.
 * Excluded source accounts are saved as "||"-joined name and type strings, with "phone" written
 * for the local account.
 */
package com.priralor.android.outlooksync.interfaces;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.priralor.android.client.ContactsManager;
import com.priralor.android.client.EventsManager;
import com.priralor.android.outlooksync.R;
import com.priralor.android.outlooksync.services.WiFiSyncService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Synchronization settings
 *
 * Operations supported:
 *
 * Enable/Disable auto sync
 * Select auto sync interval, if auto sync is enabled
 * Select accounts to sync events/contacts from
 * Select account where to add events/contacts
 * Select scan timeout
 * Select whether to try the last known IP address
 *
 */
public class SyncSettingsFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; updateSettingsList looks up the list inside it, so that
     * method can only run after onCreateView has set this.
     */
    private View fragmentView;
    /**
     * True when permissions are missing or ContactsManager reports no local account; set again on
     * every updateSettingsList and read by rows 6 and 9 when deciding whether to list the local
     * account. The selector methods use a local variable of the same name and leave this field
     * alone.
     */
    private boolean noLocalAccount;

    /**
     * Inflates the settings layout without attaching it, because the fragment framework attaches
     * the returned view itself, then fills the list before returning.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fragmentView = inflater.inflate(R.layout.settings, container, false);

        // Must follow the assignment above, since updateSettingsList reads fragmentView.
        updateSettingsList();

        return fragmentView;
    }

    /**
     * Recomputes the local-account flag, then either builds the adapter and click listener on the
     * first call or redraws the rows that already exist. Dialog handlers call it after saving so
     * the list shows the new value.
     */
    public void updateSettingsList() {

        // The permission check runs first, and the && stops before getLocalAccount when
        // permissions are missing, so the flag stays true in that case.
        boolean noLocal = true;
        if (!noSyncPermissions() && ContactsManager.getLocalAccount(getContext()) != null) {
            noLocal = false;
        }

        final SharedPreferences settings;
        noLocalAccount = noLocal;
        // This store holds the last-IP and scan-timeout values; auto sync and its interval live in
        // the "android_client_preference" store read by rows 3 and 4.
        settings = getActivity().getSharedPreferences("AndroidClient", Context.MODE_PRIVATE);

        final ListView lv = fragmentView.findViewById(R.id.settings_list);
        // The adapter is built only once, and later calls only redraw the rows. Its observer
        // methods keep nothing, so notifyDataSetChanged would reach no list; invalidateViews is
        // what makes getView run again with fresh preference values. The settings captured below
        // stay those of the first call; noLocalAccount is a field, set again on every call.
        if (lv.getAdapter() != null) {
            lv.invalidateViews();
        }
        else {
            // Positions are fixed numbers shared by getView, getItemViewType, isEnabled and the
            // click listener; moving or adding a row means changing all four together, along with
            // getCount.
            ListAdapter adapter = new ListAdapter() {

                @Override
                public int getCount() {
                    // Positions 0 to 10: headers at 0, 5 and 8, and eight setting rows between
                    // them.
                    return 11;
                }

                @Override
                public Object getItem(int position) {
                    // No row has a data object or an id; every value is read inside getView.
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View result = null;
                    TextView label = null;
                    TextView value = null;
                    AppCompatCheckBox checkBox = null;
                    View lockView = null;

                    // These header positions must match getItemViewType, because ListView recycles
                    // views per view type: a recycled header only comes back for a header
                    // position, and a setting row only for a setting row.
                    if (position == 0 || position == 5 || position == 8) {
                        // section item
                        if (convertView == null)
                            result = inflateTitleRow();
                        else
                            result = convertView;

                        label = result.findViewById(R.id.set_row_section_label);
                        label.setTextAppearance(getContext(), R.style.SettingsSectionStyle);
                    } else {
                        if (convertView == null)
                            result = inflateRow();
                        else
                            result = convertView;

                        label = result.findViewById(R.id.set_row_label);
                        value = result.findViewById(R.id.set_row_value);

                        checkBox = result.findViewById(R.id.set_row_checkbox);
                        // A recycled row keeps the state of the row it showed before, so the
                        // checkbox, lock overlay and tag are reset here. Without this, a recycled
                        // former row 4 would keep its "autoSyncInterval" tag and its lock, and
                        // findViewWithTag in the click listener could reach the wrong row.
                        checkBox.setVisibility(View.GONE);

                        lockView = result.findViewById(R.id.lock_view);
                        lockView.setVisibility(View.GONE);
                        result.setTag(null);
                    }
                    switch (position) {
                        case 0:
                            label.setText(R.string.general);
                            break;
                        case 1:
                            // Defaults to true when the key has never been written.
                            boolean useLastKnownIp = settings.getBoolean(MainActivity.PREF_USE_LAST_IP, true);

                            value.setVisibility(View.VISIBLE);
                            label.setText(R.string.use_last_known);
                            value.setText(R.string.always_try);
                            checkBox.setVisibility(View.VISIBLE);
                            checkBox.setChecked(useLastKnownIp);
                            break;
                        case 2:
                            value.setVisibility(View.VISIBLE);
                            label.setText(R.string.scan_timeout);

                            // Seconds value saved by showScanTimeoutSelector; 5 when it has never
                            // been set.
                            int timeout = settings.getInt(MainActivity.PREF_SCAN_TIMEOUT, 5);

                            int[] scan_timeouts_values = getResources().getIntArray(R.array.scan_timeouts_seconds);
                            String[] scan_timeouts = getResources().getStringArray(R.array.scan_timeouts);

                            int idx;
                            // The two arrays are parallel, holding a seconds value and its label
                            // at the same index. The search runs from the end and leaves idx at -1
                            // when nothing matches.
                            for (idx = scan_timeouts_values.length - 1; idx >= 0; idx--) {
                                if (scan_timeouts_values[idx] == timeout)
                                    break;
                            }

                            // A stored value missing from the array, say 7, is shown as the plain
                            // number "7" instead of a label.
                            if (idx < 0)
                                value.setText(String.valueOf(timeout));
                            else
                                value.setText(scan_timeouts[idx]);
                            break;
                        case 3:    // auto sync
                            // Auto sync state lives in a different store from the one captured in
                            // settings, under a key taken from a string resource; it reads false
                            // when unset.
                            SharedPreferences sp = getActivity().getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
                            boolean autosync = sp.getBoolean(getActivity().getString(R.string.ac_settings_key_auto_sync), false);

                            value.setVisibility(View.VISIBLE);
                            label.setText(R.string.ac_auto_sync);
                            value.setText(R.string.ac_auto_sync_summary);
                            checkBox.setVisibility(View.VISIBLE);
                            checkBox.setChecked(autosync);
                            break;
                        case 4:    // select autosync interval
                            // Marks this view so the row 3 click handler can find it with
                            // findViewWithTag; the tag was cleared above for every other setting
                            // row.
                            result.setTag("autoSyncInterval");
                            sp = getActivity().getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
                            // The lock overlay shows while auto sync is off, which includes the
                            // case where the key was never written.
                            lockView.setVisibility(sp.getBoolean(getActivity().getString(R.string.ac_settings_key_auto_sync), false) ? View.GONE : View.VISIBLE);

                            value.setVisibility(View.VISIBLE);
                            label.setText(R.string.ac_auto_sync_interval);
                            value.setText(R.string.ac_auto_sync_interval_summary);

                            String[] intervalValues = getActivity().getResources().getStringArray(R.array.ep_wifi_sync_intervals_values);
                            String[] intervalNames = getActivity().getResources().getStringArray(R.array.ep_wifi_sync_intervals);

                            // ep_wifi_sync_intervals_values and ep_wifi_sync_intervals are
                            // parallel arrays. Index 1 is the default stored value. If the stored
                            // value matches no entry, the raw value string intervalValues[1] is shown
                            // rather than a label.
                            String timeStr = intervalValues[1];
                            // Stored and array values are compared as strings with equals; for
                            // example, a stored value equal to intervalValues[2] is shown as
                            // intervalNames[2].
                            String val = sp.getString(getActivity().getString(R.string.ac_settings_key_auto_sync_interval), intervalValues[1]);

                            for (idx = 0; idx < intervalValues.length; idx++) {
                                if (val.equals(intervalValues[idx])) {
                                    timeStr = intervalNames[idx];
                                    break;
                                }
                            }

                            // The text becomes the interval label followed by the summary in
                            // parentheses, replacing the summary set a few lines above.
                            value.setText(timeStr + " (" + getString(R.string.ac_auto_sync_interval_summary) + ")");

                            break;
                        case 5: // sync events
                            label.setText(R.string.events_sync);
                            break;
                        case 6:
                            // accounts to sync events from
                            if (noSyncPermissions())
                                value.setText(R.string.os_need_permissions);
                            else {
                                // Accounts excluded as event sources; a null entry stands for the
                                // local phone account, as in showEvntAccountsFromSelector. An
                                // empty list shows "All".
                                List<Account> events_accounts_not_from = EventsManager.getAccountsNotForEventsFrom(getContext());
                                if (events_accounts_not_from.size() == 0)
                                    value.setText(R.string.all);
                                else {

                                    StringBuilder accountNames = new StringBuilder();

                                    AccountManager am = AccountManager.get(getContext());
                                    // Fetches every account on the device; the loops below pick
                                    // which ones are listed.
                                    final Account[] accounts = am.getAccounts();

                                    // Local comes first, and only when it is not excluded and the
                                    // device has a local account.
                                    if (!events_accounts_not_from.contains(null) && !noLocalAccount) {
                                        accountNames.append(getString(R.string.local));
                                    }

                                    // Only the first account of this app's own type is looked at;
                                    // the break ends the loop whether or not that account was
                                    // listed.
                                    for (Account a : accounts) {
                                        if (a.type.equalsIgnoreCase("com.priralor.android.outlooksync")) {
                                            // outlook
                                            if (!events_accounts_not_from.contains(a)) {
                                                if (accountNames.length() != 0)
                                                    accountNames.append("\n");
                                                accountNames.append(a.name);
                                            }
                                            break;
                                        }
                                    }

                                    // Google and Exchange accounts follow in device order, one
                                    // name per line. Type checks here ignore case, while the
                                    // selector dialogs compare types exactly.
                                    for (Account a : accounts) {
                                        if (a.type.equalsIgnoreCase("com.google") || a.type.equalsIgnoreCase("com.android.exchange")) {
                                            // google or exchange
                                            if (!events_accounts_not_from.contains(a)) {
                                                if (accountNames.length() != 0)
                                                    accountNames.append("\n");
                                                accountNames.append(a.name);
                                            }
                                        }
                                    }

                                    // If every listed candidate is excluded, the builder stays
                                    // empty and the row shows a blank value.
                                    value.setText(accountNames.toString());
                                }
                            }
                            label.setText(R.string.accounts_to_sync_events_from);
                            break;
                        case 7:
                            // account to sync to
                            value.setVisibility(View.VISIBLE);
                            label.setText(R.string.events_to);
                            // Without permissions the target account is not looked up at all.
                            if (noSyncPermissions()) {
                                value.setText(R.string.os_need_permissions);
                            }
                            else {
                                Account events_account = EventsManager.getAccountForEvents(getContext());
                                // A null target account is shown as the local phone account.
                                if (events_account == null) {
                                    value.setText(R.string.local);
                                }
                                else {
                                    value.setText(events_account.name);
                                }
                            }
                            break;
                        case 8: // sync contacts
                            label.setText(R.string.contacts_sync);
                            break;
                        case 9: // accounts to sync contacts from
                            // Same layout as row 6, driven by ContactsManager's exclusion list
                            // instead.
                            if (noSyncPermissions() )
                                value.setText(R.string.os_need_permissions);
                            else {
                                List<Account> contacts_accounts_not_from = ContactsManager.getAccountsNotForContactsFrom(getContext());
                                if (contacts_accounts_not_from.size() == 0)
                                    value.setText(R.string.all);
                                else {

                                    StringBuilder accountNames = new StringBuilder();

                                    AccountManager am = AccountManager.get(getContext());
                                    final Account[] accounts = am.getAccounts();

                                    // As in row 6, Local leads the list when it is present and not
                                    // excluded.
                                    if (!contacts_accounts_not_from.contains(null) && !noLocalAccount) {
                                        accountNames.append(getString(R.string.local));
                                    }

                                    // Only the first account of this app's type is checked; the
                                    // loop stops at it either way.
                                    for (Account a : accounts) {
                                        if (a.type.equalsIgnoreCase("com.priralor.android.outlooksync")) {
                                            // outlook
                                            if (!contacts_accounts_not_from.contains(a)) {
                                                if (accountNames.length() != 0)
                                                    accountNames.append("\n");
                                                accountNames.append(a.name);
                                            }
                                            break;
                                        }
                                    }

                                    // Google and Exchange names follow, one per line, with types
                                    // compared ignoring case.
                                    for (Account a : accounts) {
                                        if (a.type.equalsIgnoreCase("com.google") || a.type.equalsIgnoreCase("com.android.exchange")) {
                                            // google or exchange
                                            if (!contacts_accounts_not_from.contains(a)) {
                                                if (accountNames.length() != 0)
                                                    accountNames.append("\n");
                                                accountNames.append(a.name);
                                            }
                                        }
                                    }

                                    value.setText(accountNames.toString());
                                }
                            }
                            label.setText(R.string.accounts_to_sync_contacts_from);
                            break;
                        case 10:
                            // account to sync to
                            value.setVisibility(View.VISIBLE);
                            label.setText(R.string.contacts_to);
                            if (noSyncPermissions()) {
                                value.setText(R.string.os_need_permissions);
                            }
                            else {
                                Account contacts_account = ContactsManager.getAccountForContacts(getContext());
                                // A null contacts target is shown as the local phone account.
                                if (contacts_account == null) {
                                    value.setText(R.string.local);
                                }
                                else {
                                    value.setText(contacts_account.name);
                                }
                            }
                            break;

                    }

                    return result;
                }

                @Override
                public int getViewTypeCount() {
                    // Type 0 is a setting row and type 1 a section header; getItemViewType returns
                    // one of the two for each position.
                    return 2;
                }

                @Override
                public int getItemViewType(int position) {
                    if (position == 0 || position == 5 || position == 8) {
                        return 1;
                    }
                    else {
                        return 0;
                    }
                }

                @Override
                public boolean hasStableIds() {
                    // Every id is 0, so ids cannot be stable.
                    return false;
                }

                @Override
                public boolean isEmpty() {
                    return false;
                }

                @Override
                public void registerDataSetObserver(DataSetObserver observer) {

                }

                @Override
                public void unregisterDataSetObserver(DataSetObserver observer) {

                }

                @Override
                public boolean areAllItemsEnabled() {
                    // False because the three header rows are disabled.
                    return false;
                }

                @Override
                public boolean isEnabled(int position) {
                    // Disabled headers give no click feedback, and ListView never passes their
                    // clicks to onItemClick.
                    if (position == 0)
                        return false;
                    else if (position == 5)
                        return false;
                    else if (position == 8)
                        return false;

                    return true;
                }
            };
            lv.setAdapter(adapter);


            // Each case matches a position from getView; headers never arrive here, and a position
            // with no case does nothing.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    switch (position) {
                        case 1: // use last known
                            // The checkbox in the clicked row is flipped by hand, then its new
                            // state is saved; commit writes synchronously before returning.
                            AppCompatCheckBox cb = view.findViewById(R.id.set_row_checkbox);
                            cb.setChecked(!cb.isChecked());
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean(MainActivity.PREF_USE_LAST_IP, cb.isChecked());
                            editor.commit();
                            break;
                        case 2: // select scan timeout
                            showScanTimeoutSelector();
                            break;
                        case 3:
                            // Same pattern as row 1, but the state is saved to the auto sync store
                            // that rows 3 and 4 read.
                            AppCompatCheckBox auto = view.findViewById(R.id.set_row_checkbox);
                            auto.setChecked(!auto.isChecked());

                            SharedPreferences sp = getActivity().getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);

                            editor = sp.edit();
                            editor.putBoolean(getActivity().getString(R.string.ac_settings_key_auto_sync), auto.isChecked());
                            editor.commit();
                            // Row 4 is found by its tag rather than by position, and its lock
                            // overlay is toggled directly so the change shows without a full
                            // redraw. The overlay is shown while auto sync is off. Off screen,
                            // row 4 has no view; getView sets its overlay when it comes back.
                            View intervalRow = lv.findViewWithTag("autoSyncInterval");
                            if (intervalRow != null)
                                intervalRow.findViewById(R.id.lock_view).setVisibility(auto.isChecked() ? View.GONE : View.VISIBLE);
                            // The background service follows the new state: it is started when
                            // auto sync turns on and stopped when it turns off.
                            if (auto.isChecked()) {
                                WiFiSyncService.start(getActivity());
                            }
                            else {
                                WiFiSyncService.stop(getActivity());
                            }
                            break;

                        case 4:
                            showAutosyncIntervalSelector();
                            break;
                        case 6:
                            showEvntAccountsFromSelector();
                            break;
                        case 7:
                            showEvntAccountSelector();
                            break;
                        case 9:
                            showContAccountsFromSelector();
                            break;
                        case 10:
                            showContAccountSelector();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Builds a new setting row for getView when there is no view to recycle; it is inflated with
     * no parent and returned unattached.
     */
    private View inflateRow() {
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return li.inflate(R.layout.settings_row, null);
    }

    /**
     * Header counterpart of inflateRow, used for positions 0, 5 and 8.
     */
    private View inflateTitleRow() {
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return li.inflate(R.layout.settings_section_row, null);
    }

    /**
     * Lists the scan_timeouts labels; the picked index selects the seconds value from the parallel
     * scan_timeouts_seconds array, so item 0 saves scan_timeouts_seconds[0]. Row 2 reverses this
     * mapping when it draws.
     */
    private void showScanTimeoutSelector() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final String[] result = getResources().getStringArray(R.array.scan_timeouts);

        builder.setTitle(R.string.scan_timeout);
        builder.setItems(result, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Writes to the same "AndroidClient" store that row 2 reads.
                SharedPreferences.Editor editor = getContext().getSharedPreferences("AndroidClient", Context.MODE_PRIVATE).edit();
                editor.putInt(MainActivity.PREF_SCAN_TIMEOUT, getResources().getIntArray(R.array.scan_timeouts_seconds)[item]);
                editor.commit();
                // Redraws row 2 with the saved value before the dialog closes.
                updateSettingsList();
                dialog.dismiss();
            }
        });
        // Cancel closes the dialog without writing anything.
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Same pattern as showScanTimeoutSelector, showing the ep_wifi_sync_intervals labels and
     * saving the string at the same index of ep_wifi_sync_intervals_values.
     */
    private void showAutosyncIntervalSelector() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final String[] result = getResources().getStringArray(R.array.ep_wifi_sync_intervals);

        builder.setTitle(R.string.ac_auto_sync_interval);
        builder.setItems(result, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                final String[] result = getResources().getStringArray(R.array.ep_wifi_sync_intervals_values);

                SharedPreferences.Editor editor = getActivity().getSharedPreferences("android_client_preference", Context.MODE_PRIVATE).edit();
                // Saves the value string, not the label, so that row 4 can map it back to a label.
                editor.putString(getActivity().getString(R.string.ac_settings_key_auto_sync_interval), result[item]);
                editor.commit();
                updateSettingsList();

                // After saving, the service is stopped and started again on every pick; this call
                // does not look at the auto sync flag.
                WiFiSyncService.stop(getActivity());
                WiFiSyncService.start(getActivity());

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * True when any one of the five is not granted; each selector requests this same set of five.
     */
    public boolean noSyncPermissions() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Multi-choice dialog for event source accounts. Its rows are Local (as null, if present), the
     * account from EventsManager.getOutlookAccount, then Google and Exchange accounts, and a row
     * is checked unless it is excluded. The OK-labelled button applies every row through
     * setEvntAccountFrom; the cancel-labelled one drops all changes. The current target account's
     * row is disabled.
     */
    public void showEvntAccountsFromSelector() {
        if (noSyncPermissions()) {
            // Asks for all five permissions at once and shows no dialog. Each selector uses its
            // own request code.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS,
                            Manifest.permission.READ_CALENDAR,
                            Manifest.permission.WRITE_CALENDAR,
                            Manifest.permission.GET_ACCOUNTS},
                    SyncSettingsActivity.PERMISSIONS_REQUEST_EVENTS_FROM);
            return;
        }

        // Local variable that hides the field; it is computed afresh here without the permission
        // part, since permissions were checked just above.
        boolean noLocalAccount = false;
        if (ContactsManager.getLocalAccount(getContext()) == null) {
            // no local events accounts
            noLocalAccount = true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.select_accounts);

        final ArrayList<Account> itemsListFinal = new ArrayList<>();
        if (!noLocalAccount) {
            // null represents local phone account
            itemsListFinal.add(null);
        }
        // The outlook account is added unconditionally, second in the list, or first when there is
        // no local account.
        itemsListFinal.add(EventsManager.getOutlookAccount(getContext()));
        AccountManager am = AccountManager.get(getContext());

        final Account[] accounts = am.getAccounts();
        for (Account a : accounts) {
            // Exact type match here, unlike the case-insensitive match in rows 6 and 9.
            if (a.type.equals("com.google") || a.type.equals("com.android.exchange")) {
                // gmail and exchange
                itemsListFinal.add(a);
            }
        }
        // Parallel to itemsListFinal: index i holds the checked state of itemsListFinal.get(i).
        boolean checkedEvntAccounts[] = new boolean[itemsListFinal.size()];
        final List<Account> events_not_from_accounts = EventsManager.getAccountsNotForEventsFrom(getContext());

        ArrayList<String> items = new ArrayList<>();
        int idx = 0;
        for (Account a : itemsListFinal) {
            // Checked means not excluded; for example, an exclusion list holding only null leaves
            // the Local row unchecked and every other row checked.
            checkedEvntAccounts[idx++] = !events_not_from_accounts.contains(a);

            if (a == null) {
                items.add(getString(R.string.local));
            }
            else {
                items.add(a.name);
            }
        }
        final String[] itemsFinal = items.toArray(new String[0]);
        final boolean[] chosenFinal = checkedEvntAccounts;

        // Each tap updates chosenFinal, which the OK-labelled handler reads later.
        builder.setMultiChoiceItems(itemsFinal, chosenFinal, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int idx, boolean isChecked) {
                chosenFinal[idx] = isChecked;
            }
        });

        // The positive button carries the cancel label and only closes the dialog.
        builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // setEvntAccountFrom rereads the stored list on each call, so the per-row changes
                // add up, one read and write per row.
                for (int idx = 0; idx < chosenFinal.length; idx++) {
                    setEvntAccountFrom(itemsListFinal.get(idx), chosenFinal[idx]);
                }
                dialog.dismiss();
                // Redraw so rows 6 and 7 show the saved sources.
                updateSettingsList();
            }
        });

        final AlertDialog alertDialog = builder.create();

        // The dialog's list view is created once the dialog is shown, so the adapter swap below
        // comes after show.
        alertDialog.show();

        // The current event target cannot be turned off as a source, because its row is disabled.
        // The Local row (null) is disabled when the target is local, that is null, and enabled
        // otherwise; for example, with a Google target g, g's row is greyed out and the Local row
        // stays enabled.
        final Account selAccount = EventsManager.getAccountForEvents(getContext());
        alertDialog.getListView().setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_multiple_choice, itemsFinal) {
            @Override
            public boolean isEnabled(int position) {
                Account a = itemsListFinal.get(position);
                if (a == null) {
                    if (selAccount != null) {
                        return true;
                    }
                    return false;
                }
                // With a null target, a.equals(null) is false, so every non-local row stays
                // enabled.
                return !a.equals(selAccount);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The row text is drawn enabled or disabled to match isEnabled.
                View view = super.getView(position, convertView, parent);
                boolean enabled = isEnabled(position);

                CheckedTextView textView = view.findViewById(android.R.id.text1);
                textView.setEnabled(enabled);

                return view;
            }
        });

        // The new adapter replaced the one that held the initial checks, so the checked states are
        // set again on the list view.
        for (idx = 0; idx < itemsFinal.length; idx++) {
            alertDialog.getListView().setItemChecked(idx, chosenFinal[idx]);
        }
    }

    /**
     * Rebuilds and saves the event exclusion list with one account changed. Unchecked adds the
     * account if absent, checked removes it if present, so repeating a call with the same state
     * changes nothing. The list is saved as two "||"-joined strings, with null written as "phone":
     * for [null, Account("work", "com.google")] the names become "phone||work" and the types
     * "phone||com.google". An empty list saves two empty strings.
     */
    private void setEvntAccountFrom(Account a, boolean isChecked) {
        List<Account> events_not_from_accounts = EventsManager.getAccountsNotForEventsFrom(getContext());

        if (!isChecked) {
            if (!events_not_from_accounts.contains(a)) {
                events_not_from_accounts.add(a);
            }
        }
        else {
            if (events_not_from_accounts.contains(a)) {
                events_not_from_accounts.remove(a);
            }
        }

        String names = "";
        String types = "";

        Iterator<Account> it = events_not_from_accounts.iterator();
        while (it.hasNext()) {
            Account account = it.next();

            // The separator goes before every entry except the first, judged by whether the string
            // already has text.
            if (names.length() != 0) names += "||";
            if (types.length() != 0) types += "||";

            if (account == null) {
                names += "phone";
                types += "phone";
            }
            else {
                names += account.name;
                types += account.type;
            }
        }

        // commit writes synchronously before the method returns.
        SharedPreferences.Editor editor = getContext().getSharedPreferences(EventsManager.EPIM_PREFS, Context.MODE_PRIVATE).edit();
        editor.putString("events_not_from_names", names);
        editor.putString("events_not_from_types", types);
        editor.commit();
    }

    /**
     * Single-choice dialog for the events target account. The choices are Local (only with a local
     * account), then the outlook account, then Google and Exchange accounts. A pick is saved at
     * once and the dialog closes.
     */
    public void showEvntAccountSelector() {
        if (noSyncPermissions()) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS,
                            Manifest.permission.READ_CALENDAR,
                            Manifest.permission.WRITE_CALENDAR,
                            Manifest.permission.GET_ACCOUNTS},
                    SyncSettingsActivity.PERMISSIONS_REQUEST_EVENTS_TO);
            return;
        }

        boolean noLocalAccount = false;
        if (ContactsManager.getLocalAccount(getContext()) == null) {
            // no local events accounts
            noLocalAccount = true;
        }
        // Final copy for the click listener, which cannot capture the non-final local.
        final boolean noLocal = noLocalAccount;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.select_account);

        // Holds only real accounts. The Local label is added only to the display strings, so the
        // display index and the list index differ by one when Local is shown.
        final ArrayList<Account> itemsFinal = new ArrayList<>();
        final Account outAccount = EventsManager.getOutlookAccount(getContext());
        itemsFinal.add(outAccount);

        AccountManager am = AccountManager.get(getContext());

        final Account[] accounts = am.getAccounts();
        for (final Account a : accounts) {
            if (a.type.equals("com.google") || a.type.equals("com.android.exchange")) {
                // gmail and exchange
                itemsFinal.add(a);
            }
        }

        // Current target; when it is null, the preselection stays at index 0.
        Account account = EventsManager.getAccountForEvents(getContext());
        {
            int idx = 0;

            ArrayList<String> items = new ArrayList<>();

            if (!noLocalAccount) {
                items.add(getString(R.string.local));
            }
            for (final Account a : itemsFinal) {
                items.add(a.name);
            }

            // The preselection stays 0 when the target is null or not found, which is Local if
            // shown, else the outlook account. Example: with Local shown and the target at
            // itemsFinal index 1, the result is 2.
            int result = 0;
            if (account != null) {
                for (idx = 0; idx < itemsFinal.size(); idx++) {
                    if (itemsFinal.get(idx).equals(account)) {
                        if (!noLocalAccount) {
                            idx++;
                        }
                        result = idx;
                        break;
                    }
                }
            }

            final String[] itemsFinalString = items.toArray(new String[0]);

            builder.setSingleChoiceItems(itemsFinalString, result, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int idx) {
                    final SharedPreferences.Editor editor = getContext().getSharedPreferences(EventsManager.EPIM_PREFS, Context.MODE_PRIVATE).edit();
                    Account account;
                    // Index 0 is Local only when Local is shown; otherwise index 0 is itemsFinal's
                    // first entry.
                    if (idx == 0 && !noLocal) {
                        // local phone account
                        editor.putString("events_to_name", "phone");
                        editor.putString("events_to_type", "phone");
                        // The local target is stored as name and type "phone" and passed on as a
                        // new Account with those values.
                        account = new Account("phone", "phone");
                        // Passing true removes the chosen target from the exclusion list if the
                        // list holds an equal Account, so the target also counts as a source.
                        setEvntAccountFrom(account, true);
                    } else {
                        if (!noLocal) {
                            // Shifts back one place for the Local entry: dialog index 2 maps to
                            // itemsFinal index 1.
                            account = itemsFinal.get(idx - 1);
                        }
                        else {
                            account = itemsFinal.get(idx);
                        }
                        editor.putString("events_to_name", account.name);
                        editor.putString("events_to_type", account.type);
                        setEvntAccountFrom(account, true);
                    }

                    // Saved synchronously, then the redraw shows the new target in row 7.
                    editor.commit();
                    updateSettingsList();
                    dialog.dismiss();
                }
            });
        }

        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Contacts counterpart of showEvntAccountsFromSelector, using ContactsManager, the contacts
     * exclusion list and setContAccountFrom, with its own permission request code.
     */
    public void showContAccountsFromSelector() {
        if (noSyncPermissions()) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS,
                            Manifest.permission.READ_CALENDAR,
                            Manifest.permission.WRITE_CALENDAR,
                            Manifest.permission.GET_ACCOUNTS},
                    SyncSettingsActivity.PERMISSIONS_REQUEST_CONTACTS_FROM);
            return;
        }

        boolean noLocalAccount = false;
        if (ContactsManager.getLocalAccount(getContext()) == null) {
            // no local contacts accounts
            noLocalAccount = true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.select_accounts);

        final ArrayList<Account> itemsListFinal = new ArrayList<>();
        if (!noLocalAccount) {
            // null represents local phone account
            itemsListFinal.add(null);
        }
        itemsListFinal.add(ContactsManager.getOutlookAccount(getContext()));
        AccountManager am = AccountManager.get(getContext());

        final Account[] accounts = am.getAccounts();
        for (Account a : accounts) {
            if (a.type.equals("com.google") || a.type.equals("com.android.exchange")) {
                // gmail and exchange
                itemsListFinal.add(a);
            }
        }
        // Parallel to itemsListFinal; a row is checked unless its account is in the contacts
        // exclusion list.
        boolean checkedContAccounts[] = new boolean[itemsListFinal.size()];
        final List<Account> contacts_not_from_accounts = ContactsManager.getAccountsNotForContactsFrom(getContext());

        ArrayList<String> items = new ArrayList<>();
        int idx = 0;
        for (Account a : itemsListFinal) {
            checkedContAccounts[idx++] = !contacts_not_from_accounts.contains(a);

            if (a == null) {
                items.add(getString(R.string.local));
            }
            else {
                items.add(a.name);
            }
        }
        final String[] itemsFinal = items.toArray(new String[0]);
        final boolean[] chosenFinal = checkedContAccounts;

        builder.setMultiChoiceItems(itemsFinal, chosenFinal, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int idx, boolean isChecked) {
                chosenFinal[idx] = isChecked;
            }
        });

        builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Applies each row through setContAccountFrom, which rereads the stored list on
                // every call.
                for (int idx = 0; idx < chosenFinal.length; idx++) {
                    setContAccountFrom(itemsListFinal.get(idx), chosenFinal[idx]);
                }
                dialog.dismiss();
                updateSettingsList();
            }
        });

        final AlertDialog alertDialog = builder.create();

        alertDialog.show();

        // The current contacts target gets a disabled row, using the same rule as the events
        // dialog: Local is disabled when the target is null.
        final Account selContAccount = ContactsManager.getAccountForContacts(getContext());

        alertDialog.getListView().setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_multiple_choice, itemsFinal) {
            @Override
            public boolean isEnabled(int position) {
                Account a = itemsListFinal.get(position);
                if (a == null) {
                    if (selContAccount != null) {
                        return true;
                    }
                    return false;
                }
                return !a.equals(selContAccount);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                boolean enabled = isEnabled(position);

                CheckedTextView textView = view.findViewById(android.R.id.text1);
                textView.setEnabled(enabled);

                return view;
            }
        });

        // Checks are set again because the adapter above replaced the one built by
        // setMultiChoiceItems.
        for (idx = 0; idx < itemsFinal.length; idx++) {
            alertDialog.getListView().setItemChecked(idx, chosenFinal[idx]);
        }
    }

    /**
     * Contacts counterpart of setEvntAccountFrom: the same add-or-remove and "||" joining, written
     * to contacts_not_from_names and contacts_not_from_types in ContactsManager.EPIM_PREFS.
     */
    private void setContAccountFrom(Account a, boolean isChecked) {
        List<Account> contacts_not_from_accounts = ContactsManager.getAccountsNotForContactsFrom(getContext());

        if (!isChecked) {
            if (!contacts_not_from_accounts.contains(a)) {
                contacts_not_from_accounts.add(a);
            }
        }
        else {
            if (contacts_not_from_accounts.contains(a)) {
                contacts_not_from_accounts.remove(a);
            }
        }

        String names = "";
        String types = "";

        Iterator<Account> it = contacts_not_from_accounts.iterator();
        while (it.hasNext()) {
            Account account = it.next();

            if (names.length() != 0) names += "||";
            if (types.length() != 0) types += "||";

            if (account == null) {
                names += "phone";
                types += "phone";
            }
            else {
                names += account.name;
                types += account.type;
            }
        }

        SharedPreferences.Editor editor = getContext().getSharedPreferences(ContactsManager.EPIM_PREFS, Context.MODE_PRIVATE).edit();
        editor.putString("contacts_not_from_names", names);
        editor.putString("contacts_not_from_types", types);
        editor.commit();
    }

    /**
     * Contacts counterpart of showEvntAccountSelector. Here the preselected index is computed in a
     * block before the labels are built, and the choice is saved with apply.
     */
    public void showContAccountSelector() {
        if (noSyncPermissions()) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS,
                            Manifest.permission.READ_CALENDAR,
                            Manifest.permission.WRITE_CALENDAR,
                            Manifest.permission.GET_ACCOUNTS},
                    SyncSettingsActivity.PERMISSIONS_REQUEST_CONTACTS_TO);
            return;
        }

        boolean noLocalAccount = false;
        if (ContactsManager.getLocalAccount(getContext()) == null) {
            // no local contacts accounts
            noLocalAccount = true;
        }
        final boolean noLocal = noLocalAccount;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.select_account);

        final ArrayList<Account> itemsList = new ArrayList<>();
        final Account outAccount = ContactsManager.getOutlookAccount(getContext());
        itemsList.add(outAccount);

        AccountManager am = AccountManager.get(getContext());

        final Account[] accounts = am.getAccounts();
        for (final Account a : accounts) {
            if (a.type.equals("com.google") || a.type.equals("com.android.exchange")) {
                // gmail and exchange
                itemsList.add(a);
            }
        }

        // Null means the local account is the target, which leaves the preselection at 0.
        final Account account = ContactsManager.getAccountForContacts(getContext());
        final int selectedIndex;
        {
            int idx = 0;
            int result = 0;
            if (account != null) {
                for (idx = 0; idx < itemsList.size(); idx++) {
                    // When Local is shown, the found index is shifted by one to match the display
                    // list, as in the events dialog.
                    if (itemsList.get(idx).equals(account)) {
                        if (!noLocalAccount) {
                            idx++;
                        }
                        result = idx;
                        break;
                    }
                }
            }

            selectedIndex = result;
        }

        ArrayList<String> items = new ArrayList<>();
        if (!noLocalAccount) {
            items.add(getString(R.string.local));
        }
        for (final Account a : itemsList) {
            items.add(a.name);
        }
        final String[] itemsFinal = items.toArray(new String[0]);
        builder.setSingleChoiceItems(itemsFinal, selectedIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int idx) {
                final SharedPreferences.Editor editor = getContext().getSharedPreferences(ContactsManager.EPIM_PREFS, Context.MODE_PRIVATE).edit();
                Account account;
                if (idx == 0 && !noLocal) {
                    // local phone account
                    editor.putString("contacts_to_name", "phone");
                    editor.putString("contacts_to_type", "phone");
                    account = new Account("phone", "phone");
                    setContAccountFrom(account, true);
                } else {
                    if (!noLocal) {
                        // Dialog index minus one for the Local entry, matching the shift applied
                        // to selectedIndex.
                        account = itemsList.get(idx - 1);
                    }
                    else {
                        account = itemsList.get(idx);
                    }

                    editor.putString("contacts_to_name", account.name);
                    editor.putString("contacts_to_type", account.type);

                    setContAccountFrom(account, true);
                }

                // apply updates the in-memory preferences at once and writes to disk in the
                // background, unlike the commit used in the events version.
                editor.apply();
                updateSettingsList();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Request code that onActivityResult accepts for an account pick.
     */
    private final static int GET_ACCOUNT_ID = 1000;

    /**
     * On an OK result with extras, saves the returned account as the contacts target the same way
     * the showContAccountSelector dialog does, then redraws the list. Other request codes and
     * results only reach the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An empty account name is taken as the local phone account.
        if ((requestCode == GET_ACCOUNT_ID) && (resultCode == Activity.RESULT_OK)) {
            if (data != null && data.getExtras() != null) {
                // A missing name or type is read as an empty string rather than null.
                String authAccount = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME, "");
                String accountType = data.getExtras().getString(AccountManager.KEY_ACCOUNT_TYPE, "");

                final SharedPreferences.Editor editor = getContext().getSharedPreferences(ContactsManager.EPIM_PREFS, Context.MODE_PRIVATE).edit();
                Account account;
                if (TextUtils.isEmpty(authAccount)) {
                    // local phone account
                    editor.putString("contacts_to_name", "phone");
                    editor.putString("contacts_to_type", "phone");
                    account = new Account("phone", "phone");
                    setContAccountFrom(account, true);
                } else {
                    // The type is empty when the result carried a name but no type.
                    account = new Account(authAccount, accountType);

                    editor.putString("contacts_to_name", account.name);
                    editor.putString("contacts_to_type", account.type);

                    setContAccountFrom(account, true);
                }

                editor.apply();
                // Redraws the list so row 10 shows the new contacts target.
                updateSettingsList();
            }
        }
    }
}
