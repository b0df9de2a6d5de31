/*
 * Drives NoteEditActivity's storage-permission requests under Robolectric to check when
 * checkPermissions lets a new request start. Both tests begin with openEditor, which clears a
 * static helper field, flags the storage rationale as showable and builds an editor for a new
 * note. The first test answers directly through onRequestPermissionsResult and then presses the
 * rationale dialog's positive button. The second answers through answer, which delivers a result
 * intent carrying the framework's names and results extras the way Android routes a permission
 * request's outcome. After each outcome the main looper is idled, so posted work has run before
 * the next checkPermissions call.
 */
package com.priralor.android.notes.activities;

import android.Manifest;
import android.app.Activity;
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
 * The editor's storage-permission rules: a "don't ask again" after the rationale is kept, and any
 * other outcome of a request lets the next one start.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseNoteEditActivityTest {
    /**
     * One-element array used both as the permissions to check and as the names in replies;
     * STORAGE[0] is the only permission involved.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** A new note's editor; the system would show the rationale for storage. */
    private static NoteEditActivity openEditor() {
        Application app = RuntimeEnvironment.getApplication();
        // Static fields outlive a single test, so the helper field is cleared before each editor
        // is built.
        ReflectionHelpers.setStaticField(DBNotesHelper.class, "mDbHelper", null);
        // With the rationale flagged as showable, a storage denial leads to the rationale dialog
        // that both tests go on to handle.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        // setup() runs create, start and resume, so the editor is resumed before any
        // checkPermissions call.
        return Robolectric.buildActivity(NoteEditActivity.class,
                new Intent().putExtra(NoteEditActivity.OPERATION, NoteEditActivity.ADD_NOTE)).setup().get();
    }

    @Test
    public void denialAfterRationaleStopsFurtherRequests() {
        NoteEditActivity editor = openEditor();

        // true means a request was started here; its request code must be 3, the code the denial
        // below answers.
        assertTrue(editor.checkPermissions(STORAGE));
        assertEquals(3, shadowOf(editor).getLastRequestedPermission().requestCode);
        // a second request waits for the first one's outcome
        assertFalse(editor.checkPermissions(STORAGE));

        // A denial under request code 3, with the rationale flagged, shows the dialog that is
        // fetched next.
        editor.onRequestPermissionsResult(3, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        // The click's handling is posted to the main looper, which is idled next so it finishes
        // before the final check.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse("not asked again after the user declined", editor.checkPermissions(STORAGE));
    }

    @Test
    public void everyOtherOutcomeLetsTheNextRequestStart() {
        NoteEditActivity editor = openEditor();

        // Opens the request that answer() replies to; each later assertTrue shows the previous
        // outcome ended the pending request.
        assertTrue(editor.checkPermissions(STORAGE));
        // A null data intent is how a cancelled request arrives: it carries no names and no
        // results.
        answer(editor, null);
        assertTrue("asked again after a cancelled request", editor.checkPermissions(STORAGE));
        // Results for CAMERA only: they don't answer the storage request, yet they still have to
        // end the pending one.
        answer(editor, new Intent().putExtra(NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        assertTrue("asked again after another permission was denied", editor.checkPermissions(STORAGE));
        // A storage denial brings up the rationale; cancelling it instead of pressing a button
        // must end the pending state as well.
        answer(editor, new Intent().putExtra(NAMES, STORAGE).putExtra(RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue("asked again after the rationale was cancelled", editor.checkPermissions(STORAGE));
    }

    /**
     * Extra keys that hold a permission request's names and results in the result intent; answer()
     * is given intents built with them.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /** The system's answer to the editor's last permission request, as Android delivers it. */
    private static void answer(NoteEditActivity editor, Intent result) {
        // The request was started for a result, so the shadow holds its intent, which
        // receiveResult needs in order to match the reply to it.
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        // RESULT_OK plus the given data reaches the activity's result handling along Android's
        // path; idling the looper then runs what it posts.
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
    }
}
