package com.priralor.android.notes.activities;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import com.priralor.android.notes.database.DBNotesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor's storage-permission rules: a "don't ask again" after the rationale is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseNoteEditActivityTest {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void denialAfterRationaleStopsFurtherRequests() {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(DBNotesHelper.class, "mDbHelper", null);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        NoteEditActivity editor = Robolectric.buildActivity(NoteEditActivity.class,
                new Intent().putExtra(NoteEditActivity.OPERATION, NoteEditActivity.ADD_NOTE)).setup().get();

        assertTrue(editor.checkPermissions(STORAGE));
        assertEquals(3, shadowOf(editor).getLastRequestedPermission().requestCode);
        // a second request waits for the first one's outcome
        assertFalse(editor.checkPermissions(STORAGE));

        editor.onRequestPermissionsResult(3, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse("not asked again after the user declined", editor.checkPermissions(STORAGE));
    }
}
