/*
 * Base activity for note editors. On API 23 and later it asks for runtime permissions and handles
 * the follow-up when the user refuses. checkPermissions drops permissions already granted and any
 * the user gave up on after a rationale, then requests the rest; an AtomicBoolean makes sure only
 * one request runs at a time, and the flag survives recreation through the saved instance state.
 * onRequestPermissionsResult either clears the flag or, for a denied WRITE_EXTERNAL_STORAGE, hands
 * over to showRationale. Its dialog lets the user retry or stop being asked, and a refusal is
 * stored per permission in the "notes_preference" shared preferences. Subclasses also get shared
 * extra keys and a string extra reader that turns null into an empty string.
 */
package com.priralor.android.notes.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.priralor.android.outlooksyncm.R;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class BaseNoteEditActivity extends AppCompatActivity {

    protected static final String PARAM_MESSAGE = "message";
    protected static final String PARAM_SUBJECT = "subject";
    protected static final String PARAM_SIGNATURE = "signature";
    protected static final String PARAM_DARK_THEME = "useDarkTheme";
    protected static final String PARAM_SPLIT_TOOLBAR = "splitToolbar";

    /**
     * Bundle key under which the pending-request flag is saved and restored when the activity is
     * recreated.
     */
    private static final String PARAM_REQUEST_IN_PROCESS = "requestPermissionsInProcess";

    /**
     * Prefix; the permission name is appended to it, giving one boolean key per permission.
     */
    private static final String PREFERENCE_PERMISSION_DENIED = "PREFERENCE_PERMISSION_DENIED";

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; results carrying any
     * other request code are ignored here.
     */
    private static final int REQUEST_PERMISSION = 3;

    /**
     * Claimed with getAndSet(true) before a request. It is cleared only once the outcome is
     * handled, either by a rationale dialog button or its cancel, or when no dialog is shown.
     * While it is set, checkPermissions starts nothing.
     */
    private AtomicBoolean mRequestPermissionsInProcess = new AtomicBoolean();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring the flag keeps a request that was still pending during recreation from being
        // started a second time.
        if (savedInstanceState != null) {
            mRequestPermissionsInProcess.set(savedInstanceState.getBoolean(PARAM_REQUEST_IN_PROCESS, false));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PARAM_REQUEST_IN_PROCESS, mRequestPermissionsInProcess.get());
    }

    /**
     * Вернет true, если один или более разрешений не получены
     */
    protected boolean checkPermissions(String[] permissions) {
        // Returns true only when a request was actually started. It returns false below API 23,
        // where runtime requests are not used, when nothing needs asking, and when a request is
        // already pending.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkPermissionInternal(permissions);
        } else {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkPermissionInternal(String[] permissions) {
        // Collects the denied permissions, skipping any the user refused for good after a
        // rationale.
        ArrayList<String> shouldRequestPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                if (!userDeniedPermissionAfterRationale(permission)) {
                    shouldRequestPermissions.add(permission);
                }
            }
        }

        // getAndSet(true) claims the flag atomically. If it was already true, a request is pending
        // and this call returns false without asking. Because && short-circuits, the flag is
        // claimed only when the list is not empty.
        if (shouldRequestPermissions.size() > 0 && !mRequestPermissionsInProcess.getAndSet(true)) {
            requestPermissions(shouldRequestPermissions.toArray
                    (new String[shouldRequestPermissions.size()]), REQUEST_PERMISSION);
        } else {
            return false;
        }

        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION) {
            int i = 0;
            // Set when showRationale takes over, since that path clears the pending flag itself.
            boolean rationale = false;
            for (String permission : permissions) {
                // grantResults pairs with permissions by index. Only a denied storage permission
                // leads to the rationale path, which then clears the pending flag; any other
                // outcome, an empty (cancelled) one too, clears it below.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                        showRationale(permission, R.string.nt_permission_denied_storage);
                        rationale = true;
                    }

                }
                i++;
            }
            if (!rationale) {
                mRequestPermissionsInProcess.set(false);
            }
        }
    }

    /**
     * The dialog shows only if the system still allows a rationale and the user has not already
     * given up on this permission. Otherwise the flag is cleared at once, so later checks can
     * request again.
     */
    private void showRationale(final String permission, int promptResId) {
        if (shouldShowRequestPermissionRationale(permission) && !userDeniedPermissionAfterRationale(permission)) {
            new AlertDialog.Builder(BaseNoteEditActivity.this)
                    .setTitle(R.string.nt_permission_denied)
                    .setMessage(promptResId)
                    .setPositiveButton(R.string.nt_permission_deny, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                dialog.dismiss();
                            } catch (Exception ex){
                                // do nothing
                            }
                            // Запомним, что пользователь отказался от дальнейших запросов
                            setUserDeniedPermissionAfterRationale(permission);
                            mRequestPermissionsInProcess.set(false);
                        }
                    })
                    .setNegativeButton(R.string.nt_permission_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                dialog.dismiss();
                            } catch (Exception ex){
                                // do nothing
                            }
                            // The flag must be cleared before re-checking, or checkPermissions
                            // would find it set and start nothing.
                            mRequestPermissionsInProcess.set(false);
                            checkPermissions(new String[]{permission});
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling only releases the flag and stores nothing, so the
                            // permission can be asked for again later.
                            mRequestPermissionsInProcess.set(false);
                        }
                    })
                    .show();
        } else {
            mRequestPermissionsInProcess.set(false);
        }

    }

    private void setUserDeniedPermissionAfterRationale(String permission) {
        SharedPreferences sharedPreferences = getSharedPreferences("notes_preference", MODE_PRIVATE);
        // commit() writes synchronously, so the refusal is already stored when the caller releases
        // the flag right after.
        sharedPreferences.edit().putBoolean(PREFERENCE_PERMISSION_DENIED + permission, true).commit();
    }

    private boolean userDeniedPermissionAfterRationale(String permission) {
        // Defaults to false, so a permission with no stored key counts as not refused.
        return getSharedPreferences("notes_preference", MODE_PRIVATE).getBoolean(PREFERENCE_PERMISSION_DENIED + permission, false);
    }

    protected String getStringExtra(Intent intent, String paramName) {
        String value = intent.getStringExtra(paramName);
        // A missing extra becomes an empty string, so callers never receive null.
        if (value == null) {
            value = "";
        }

        return value;
    }
}
