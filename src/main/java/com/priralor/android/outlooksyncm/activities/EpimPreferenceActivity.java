/*
 * Settings screen that hosts EpimPreferenceFragment and runs backup, restore and sharing of the
 * notes and to-do data. A backup click (with an optional password) or a confirmed restore first
 * asks for storage permissions below Android Q. It then starts ExportToJson or ImportFromJson,
 * AsyncTasks that write or read a zip in the OutlookSyncBackup folder and stage images under its
 * EpimImg subfolder. Both tasks report back through this activity's BackupListener methods, which
 * show and dismiss mProgressDialog and then show a result dialog or toast. The activity detaches
 * itself as listener in onPause and reattaches with a fresh progress dialog in onResume while a
 * task is still running. A password-protected backup carries an empty entry named after the
 * password's hex MD5 plus ".hash", which restore must find before it starts the import.
 */
package com.priralor.android.outlooksyncm.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.os.EnvironmentCompat;

import com.priralor.android.notes.backup.ImportExportNotes;
import com.priralor.android.outlooksyncm.BackupListener;
import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.dialogs.InputPasswordDialog;
import com.priralor.android.outlooksyncm.fragments.EpimPreferenceFragment;
import com.priralor.android.outlooksyncm.managers.LanguageManager;
import com.priralor.android.outlooksyncm.managers.WidgetsManager;
import com.priralor.android.outlooksyncm.receivers.ReminderReceiver;
import com.priralor.android.todo.backup.ImportExportTodo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class EpimPreferenceActivity extends AppCompatActivity implements BackupListener {
    /**
     * Timestamp patterns for backup file names; each gives eight date digits, an underscore and
     * the time. The 12-hour form uses hh plus an AM/PM marker and the 24-hour form uses kk (hours
     * 1-24); the export task picks one from is24h.
     */
    private static final String EXPORT_FILE_FORMAT_12 = "yyyyMMdd'_'hhmmssaa";
    private static final String EXPORT_FILE_FORMAT_24 = "yyyyMMdd'_'kkmmss";

    public static final int EPIM_PREF_REQUEST = 112;
    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult: 81
     * resumes a backup, 82 resumes a restore, and 83 only refreshes the share and restore
     * preferences.
     */
    public static final int PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_1 = 81;
    public static final int PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_2 = 82;
    public static final int PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_3 = 83;
    private EpimPreferenceFragment preferenceFragment;
    private ProgressDialog mProgressDialog;
    /**
     * Last started tasks, kept so onPause and onResume can detach and reattach this activity as
     * their listener. An AsyncTask runs only once, so every backup or restore builds a new
     * instance here.
     */
    private ExportToJson exportToJson;
    private ImportFromJson importFromJson;
    /**
     * Password from the latest backup click, held so that an export started later from
     * onRequestPermissionsResult still uses it; empty or null means an unencrypted backup.
     */
    private String password;
    /**
     * Read in onCreate and refreshed in onResume; the export task reads it on its background
     * thread to choose the file-name pattern.
     */
    private boolean is24h;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, setContentView and any getString, so everything the screen
        // loads comes after the language update.
        LanguageManager.updateLanguage(getApplicationContext(), null);
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.preferences_fragment_activity);
        preferenceFragment = new EpimPreferenceFragment();
        // The preferenceFragment field must be set here, because onRequestPermissionsResult and
        // onStopExport later reach the fragment's sharePreference and restorePreference through
        // it.
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, preferenceFragment, "EpimPreferenceFragment")
                .commit();
        is24h = DateFormat.is24HourFormat(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here keeps the dialog from outliving the window. Clearing the task listeners
        // means a task that finishes while the activity is paused calls no listener, so its result
        // dialog or toast is not shown.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if(importFromJson != null) {
            importFromJson.setBackupListener(null);
        }
        if(exportToJson != null) {
            exportToJson.setBackupListener(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        is24h = DateFormat.is24HourFormat(this);

        // A task still running after a pause gets this activity back as listener and a new
        // progress dialog, since onPause discarded the old one. The export branch also checks
        // mProgressDialog, so only one dialog is shown if both tasks are running.
        if(importFromJson != null) {
            if (importFromJson.getStatus() == AsyncTask.Status.RUNNING) {
                importFromJson.setBackupListener(EpimPreferenceActivity.this);
                mProgressDialog = new ProgressDialog(EpimPreferenceActivity.this);
                mProgressDialog.setMessage(getString(R.string.importing));
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.show();
            }
        }

        if(exportToJson != null) {
            if (exportToJson.getStatus() == AsyncTask.Status.RUNNING && mProgressDialog == null) {
                exportToJson.setBackupListener(EpimPreferenceActivity.this);
                mProgressDialog = new ProgressDialog(EpimPreferenceActivity.this);
                mProgressDialog.setMessage(getString(R.string.backup_in_progress));
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.show();
            }
        }
    }

    public void onBackupClick(String password) {
        this.password = password;
        // Storage permissions are only requested below Android Q; from Q on the backup goes to the
        // app's external files directory, which needs neither permission. If READ or WRITE is
        // missing, both are requested and the export resumes in onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (ContextCompat.checkSelfPermission(EpimPreferenceActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(EpimPreferenceActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            //ask for permission
            ActivityCompat.requestPermissions(EpimPreferenceActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_1);
        } else {
            // Checked exceptions thrown while building the task surface here as a long toast
            // showing their message.
            try {
                exportToJson();
            } catch (Exception e) {
                Toast.makeText(EpimPreferenceActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void onRestoreClick() {
        // The restore path is stored under the restore key in the epim_preference file and is
        // shown in the confirmation text as read.
        SharedPreferences settings = getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        String restorePath = settings.getString(getString(R.string.epim_settings_key_restore), "");
        showImportDialog(restorePath);
    }

    public void onShareClick() {
        SharedPreferences settings = getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        String sharePath = settings.getString(getString(R.string.epim_settings_key_share), "");
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/csv");
        // The file is handed to the chooser as a content URI from the FileProvider authority
        // rather than as a file path, so the receiving app can open it; the MIME type is fixed to
        // text/csv.
        Uri photoURI = FileProvider.getUriForFile(this, "com.priralor.android.outlooksync.provider", new File(sharePath));
        sendIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
        startActivity(Intent.createChooser(sendIntent, null));
    }

    private void showImportDialog(final String restorePath) {
        AlertDialog.Builder builder = new AlertDialog.Builder(EpimPreferenceActivity.this);
        builder.setMessage(String.format(getString(R.string.ep_shure_restore), restorePath));
        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Same permission rule as onBackupClick, but request code 82 makes a later grant
                // resume importFromJson instead of the export.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (ContextCompat.checkSelfPermission(EpimPreferenceActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(EpimPreferenceActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    //ask for permission
                    ActivityCompat.requestPermissions(EpimPreferenceActivity.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_2);
                } else {
                    try {
                        importFromJson();
                    } catch (Exception e) {
                        Toast.makeText(EpimPreferenceActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.no), null);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only grantResults[0], the READ result for requests 81 and 82, decides whether to
        // proceed. An empty array, as when the request is interrupted, counts as denied.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        exportToJson();
                    } catch (Exception e) {
                        Toast.makeText(EpimPreferenceActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(EpimPreferenceActivity.this, R.string.export_file_error, Toast.LENGTH_SHORT).show();
                }
                return;
            case PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        importFromJson();
                    } catch (Exception e) {
                        Toast.makeText(EpimPreferenceActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(EpimPreferenceActivity.this, R.string.open_file_error, Toast.LENGTH_SHORT).show();
                }
                return;
            // A grant here starts no export or import; it only asks the two fragment preferences
            // to refresh.
            case PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    preferenceFragment.sharePreference.notifyDataSetChanged();
                    preferenceFragment.restorePreference.notifyDataSetChanged();
                }
                return;
        }
    }

    private void exportToJson() throws GeneralSecurityException, UnsupportedEncodingException {
        // Backups live in OutlookSyncBackup under the app's external files directory from Q on,
        // and under the external storage root before that; mkdir creates only this last folder
        // level.
        File backupDir = new File(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? getExternalFilesDir(null) : Environment.getExternalStorageDirectory(), "OutlookSyncBackup");
        if (!backupDir.exists()) {
            backupDir.mkdir();
        }

        // The listener is set before execute so that onPreExecute, which runs on this thread,
        // already calls onStartExport and shows the progress dialog.
        exportToJson = new ExportToJson(backupDir, this, password);
        exportToJson.setBackupListener(this);
        exportToJson.execute();
    }

    private void importFromJson() throws GeneralSecurityException, UnsupportedEncodingException {
        SharedPreferences settings = getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        String restorePath = settings.getString(getString(R.string.epim_settings_key_restore), "");
        // The same OutlookSyncBackup folder doubles as the extraction area for the zip's data
        // files and its EpimImg images.
        final File backup = new File(restorePath);
        final File backupDir = new File(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? getExternalFilesDir(null) : Environment.getExternalStorageDirectory(), "OutlookSyncBackup");
        if (!backupDir.exists()) {
            backupDir.mkdir();
        }

        // The task is built before any password is known. It runs once the right password is set,
        // or at once for a file without the .encr ending, which marks a backup made with a
        // password.
        importFromJson = new ImportFromJson(backupDir, backup, this);
        if(backup.getName().endsWith(".encr")) {
            final InputPasswordDialog dialog = new InputPasswordDialog(this, null);
            dialog.setOnSetPasswordListener(new InputPasswordDialog.OnSetPasswordListener() {
                @Override
                public void onSetPassword(String password) {
                    // A backup made with password p holds an empty entry named md5(p) + ".hash",
                    // so finding that exact name among the zip entries accepts the password. If
                    // listing the zip fails before that entry, the name is not found and the
                    // password is rejected.
                    String hash = md5(password) + ".hash";
                    boolean hashOk = false;
                    for (String zipFileName : getFileNameList(backup)) {
                        if(hash.equals(zipFileName)) {
                            hashOk = true;
                            break;
                        }
                    }
                    // On a mismatch the dialog stays open so the user can try again. On a match
                    // the task gets the password before execute, because doInBackground passes it
                    // to both JSON importers.
                    if(hashOk) {
                        dialog.dismiss();
                        importFromJson.setPassword(password);
                        importFromJson.setBackupListener(EpimPreferenceActivity.this);
                        importFromJson.execute();
                    } else {
                        Toast.makeText(EpimPreferenceActivity.this, getString(R.string.ep_incorrect_password), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            dialog.show();
        } else {
            importFromJson.setBackupListener(this);
            importFromJson.execute();
        }
    }

    /**
     * Writes one zip with each data file at the root under its own name and, when there are
     * images, a directory entry EpimImg/ followed by EpimImg/<name> for each image. Each source
     * file is deleted right after it is written. On an IOException the partial zip is deleted and
     * false is returned, which the export turns into a null result and an error toast.
     */
    private boolean zipFiles(List<File> data, List<File> image, File backup) {
        byte[] buffer = new byte[1024];
        try {
            FileOutputStream fos = new FileOutputStream(backup);
            ZipOutputStream zos = new ZipOutputStream(fos);

            for (File f : data) {
                FileInputStream in = new FileInputStream(f);
                ZipEntry ze = new ZipEntry(f.getName());
                zos.putNextEntry(ze);
                int len;
                while ((len = in.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }
                zos.closeEntry();
                in.close();
                f.delete();
            }

            if (image.size() > 0) {//не пустая директория
                ZipEntry ze = new ZipEntry("EpimImg" + "/");
                zos.putNextEntry(ze);
                for (File f : image) {
                    FileInputStream in = new FileInputStream(f);
                    ze = new ZipEntry("EpimImg" + "/" + f.getName());
                    zos.putNextEntry(ze);
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                    zos.closeEntry();
                    in.close();
                    f.delete();
                }
            }
            zos.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            backup.delete();
            return false;
        }
        return true;
    }

    /**
     * Reads entry names only, in zip order, for the password hash lookup. On an IOException it
     * logs and returns the names read so far, possibly none.
     */
    private List<String> getFileNameList(File zip) {
        List<String> fileNames = new ArrayList<>();
        try {
            FileInputStream fi = new FileInputStream(zip);
            ZipInputStream zi = new ZipInputStream(fi);
            ZipEntry ze;
            while ((ze = zi.getNextEntry()) != null) {
                fileNames.add(ze.getName());
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return fileNames;
    }

    /**
     * Extracts every file entry and returns the files written, in zip order. Entries ending in
     * .jpg or .jpeg in any case, or starting with EpimImg/, go to imageDir with the first EpimImg/
     * removed; all others go to destinationFile under their entry name. Directory entries are
     * skipped, and an IOException is rethrown so the import task writes its error log.
     */
    private List<File> unzipFiles(File sourceZipFile, File destinationFile, File imageDir) throws IOException {
        List<File> unziped = new ArrayList<>();
        try {
            FileInputStream fi = new FileInputStream(sourceZipFile);
            ZipInputStream zi = new ZipInputStream(fi);
            ZipEntry ze;
            File fout;

            if (!imageDir.exists()) {
                imageDir.mkdirs();
            }
            while ((ze = zi.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    continue;
                } else if (ze.getName().toLowerCase().endsWith(".jpg") || ze.getName().toLowerCase().endsWith(".jpeg") || ze.getName().startsWith("EpimImg/")) {
                    // For example, EpimImg/a.jpg becomes imageDir/a.jpg, and a root-level entry
                    // photo.JPG also lands in imageDir as photo.JPG.
                    fout = new File(imageDir, ze.getName().replaceFirst("EpimImg/", ""));
                    // Entries whose resolved path would fall outside the target folder, such as a
                    // name containing ../, are skipped: nothing is written and nothing is added to
                    // the result.
                    if (!isInsideDir(imageDir, fout)) {
                        continue;
                    }
                } else {
                    fout = new File(destinationFile, ze.getName());
                    if (!isInsideDir(destinationFile, fout)) {
                        continue;
                    }
                }
                // An existing file of the same name is overwritten. The copy loop reads only the
                // current entry, since ZipInputStream.read returns -1 at the end of each entry.
                FileOutputStream fo = new FileOutputStream(fout);
                BufferedOutputStream baos = new BufferedOutputStream(fo, 1024);

                int size;
                byte[] buffer = new byte[1024];
                while ((size = zi.read(buffer, 0, buffer.length)) != -1) {
                    baos.write(buffer, 0, size);
                }
                baos.flush();
                baos.close();

                unziped.add(fout);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        }
        return unziped;
    }

    /**
     * Compares canonical paths, so .. and symbolic links are resolved first. The separator is
     * appended to the folder path so that a sibling with a longer name fails: /data/EpimImg2/x
     * does not start with /data/EpimImg/.
     */
    private boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
    }

    /**
     * Hex MD5 of the password, used for the .hash entry name on both export and import. The two
     * sides must keep producing the same string, or encrypted backups already made will no longer
     * accept their password.
     */
    private String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so for non-ASCII passwords the hash
            // depends on that charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Each byte is written without zero padding: byte 0x0A gives "a" and 0xFF gives
                // "ff", so the result can be shorter than 32 characters.
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Copies the whole file in a single transferTo call, replacing any existing destination; both
     * channels are closed in the finally block.
     */
    private void copyFile(File sourceFile, File destFile) throws IOException {
        FileChannel source = null;
        FileChannel destination = null;

        source = new FileInputStream(sourceFile).getChannel();
        destination = new FileOutputStream(destFile).getChannel();

        try {
            source.transferTo(0, source.size(), destination);
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    @Override
    public void onStartExport() {
        mProgressDialog = new ProgressDialog(EpimPreferenceActivity.this);
        mProgressDialog.setMessage(getString(R.string.backup_in_progress));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    @Override
    public void onStopExport(File backup) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        // A null file means zipping failed or no error log could be placed. A file with the
        // error-log prefix means doInBackground caught an exception and wrote its stack trace
        // there. Any other file is the finished backup.
        if(backup != null) {
            if(backup.getName().startsWith("OutlookSyncBackupErrorLog_")) {
                showErrorMessageDialog(backup.getPath());
            } else {
                showMessageDialog(String.format(getString(R.string.backup_was_saved_to), backup.getPath()));
            }
        } else {
            Toast.makeText(EpimPreferenceActivity.this, R.string.export_file_error, Toast.LENGTH_SHORT).show();
        }

        // Both preferences are refreshed after every export, whether it succeeded or failed.
        preferenceFragment.sharePreference.notifyDataSetChanged();
        preferenceFragment.restorePreference.notifyDataSetChanged();
    }

    private void showErrorMessageDialog(final String path) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.operation_failed);
        dialog.setMessage(String.format(getString(R.string.ac_error_info), path));
        dialog.setNegativeButton(R.string.ok, null);
        dialog.setPositiveButton(R.string.ac_send_to_support, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The log is attached as a content URI through the same FileProvider authority
                // used for sharing, and the chooser lets the user pick a mail app.
                Uri uri = FileProvider.getUriForFile(EpimPreferenceActivity.this, "com.priralor.android.outlooksync.provider", new File(path));
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("vnd.android.cursor.dir/email");
                String to[] = {"error_reports@support.example"};
                emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
                // the attachment
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // the mail subject
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Android OutlookSync backup error log");
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });
        dialog.create().show();
    }

    private void showMessageDialog(String messageInfo) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(messageInfo);
        dialog.setNegativeButton(R.string.ok, null);

        dialog.create().show();
    }

    @Override
    public void onStartImport() {
        mProgressDialog = new ProgressDialog(EpimPreferenceActivity.this);
        mProgressDialog.setMessage(getString(R.string.ep_restoring_backup));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    @Override
    public void onStopImport(File errorLog) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        // The import task returns null on success, so a null here shows the success toast and
        // calls restored. A file with the error-log prefix offers the log to support, and anything
        // else only reports the failure.
        if(errorLog == null) {
            Toast.makeText(EpimPreferenceActivity.this, getString(R.string.data_successfully_restored), Toast.LENGTH_SHORT).show();
            restored(getApplicationContext());
        } else if(errorLog.getName().startsWith("OutlookSyncBackupErrorLog_")) {
            showErrorMessageDialog(errorLog.getPath());
        } else {
            Toast.makeText(EpimPreferenceActivity.this, getString(R.string.data_restoring_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /** Tells the lists, the widgets and the reminders of restored data, as a finished sync does. */
    public static void restored(Context context) {
        // Sends an explicit broadcast with OPERATION_UPDATE to ReminderReceiver, then updates the
        // to-do and note widgets and sends the two content-changed action broadcasts. Being
        // static, it needs only a Context.
        Intent reminders = new Intent(context, ReminderReceiver.class);
        reminders.putExtra(ReminderReceiver.OPERATION, ReminderReceiver.OPERATION_UPDATE);
        context.sendBroadcast(reminders);
        WidgetsManager.updateToDoWidgets(context);
        context.sendBroadcast(new Intent("todotree_content_changed"));
        WidgetsManager.updateNoteWidgets(context);
        context.sendBroadcast(new Intent("notes_content_changed"));
    }

    /**
     * Builds the JSON files and image copies in backupDir in the background, then zips them. As an
     * inner class it uses the activity's md5, copyFile, zipFiles and is24h and keeps a reference
     * to the activity.
     */
    private class ExportToJson extends AsyncTask<Void, Void, File> {
        private ImportExportNotes importExportNotes;
        private ImportExportTodo importExportTodo;
        private BackupListener backupListener;
        private File backupDir;
        private File storageDir;
        private boolean exportTodo;
        private boolean exportNotes;
        private String password;

        public ExportToJson(File backupDir, Context context, String password) throws GeneralSecurityException, UnsupportedEncodingException {
            this.password = password;
            this.backupDir = backupDir;
            this.storageDir = context.getDir("photos", Context.MODE_PRIVATE);//папка куда сохранять фото из нот
            importExportNotes = new ImportExportNotes(context);
            importExportTodo = new ImportExportTodo(context);

            SharedPreferences settings = getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
            exportTodo = settings.getBoolean(getString(R.string.epim_settings_key_backup_todo), true);
            exportNotes = settings.getBoolean(getString(R.string.epim_settings_key_backup_notes), true);
        }

        public void setBackupListener(BackupListener backupListener) {
            this.backupListener = backupListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(backupListener != null) {
                backupListener.onStartExport();
            }
        }

        @Override
        protected File doInBackground(Void... params) {
            // data collects the root-level files and image the copied photos; zipFiles deletes
            // every file in both lists once it is zipped.
            List<File> data = new ArrayList<>();
            List<File> image = new ArrayList<>();

            try {
                String extention = "";
                // With a non-empty password, each JSON file gets a .encr suffix, an empty hash
                // file named from md5(password) is added first, and the same password goes to both
                // exporters.
                if(!TextUtils.isEmpty(password)) {
                    extention = ".encr";
                }

                if(!TextUtils.isEmpty(password)) {
                    String fileName = md5(password) + ".hash";
                    File hashFile = new File(backupDir, fileName);
                    hashFile.createNewFile();
                    data.add(hashFile);
                }

                if(exportNotes) {
                    File notes = new File(backupDir, "EpimNotes.json" + extention);
                    importExportNotes.exportToJson(notes, password);
                    data.add(notes);
                }

                if(exportTodo) {
                    File todo = new File(backupDir, "EpimTodo.json" + extention);
                    importExportTodo.exportToJson(todo, password);
                    data.add(todo);
                }

                // EpimImg is a staging folder inside backupDir; plain files left in it are deleted
                // first, and subfolders are kept.
                File outPhotoDir = new File(backupDir, "EpimImg");
                if (!outPhotoDir.exists()) {
                    outPhotoDir.mkdirs();
                } else {
                    String files[] = outPhotoDir.list();
                    for (int i = 0; i < files.length; i++) {
                        File file = new File(outPhotoDir, files[i]);
                        if (!file.isDirectory()) {
                            file.delete();
                        }
                    }
                }

                // Every entry of the private photos folder is copied to staging and listed for the
                // zip; the originals stay in place.
                if (storageDir.exists()) {
                    for (String f : storageDir.list()) {
                        File sourceFile = new File(storageDir, f);
                        File destFile = new File(outPhotoDir, sourceFile.getName());
                        copyFile(sourceFile, destFile);
                        image.add(destFile);
                    }
                }
            } catch (Exception e) {
                //create error log file
                File errorLog = null;
                // Any exception stops the export and writes the stack trace to a time-stamped text
                // file at the external storage root when that storage is mounted. The file carries
                // the OutlookSyncBackupErrorLog_ prefix that onStopExport checks; when storage is
                // not mounted, null is returned instead.
                File sdcardDir = Environment.getExternalStorageDirectory();
                String dateFormat = "yyyyMMddhhmmss";
                String strDate = DateFormat.format(dateFormat, new Date()).toString();
                String fileName = "OutlookSyncBackupErrorLog_" + strDate + ".txt";
                String storageState = EnvironmentCompat.getStorageState(sdcardDir);
                if (storageState.equals(Environment.MEDIA_MOUNTED)) {
                    errorLog = new File(sdcardDir, fileName);
                    try {
                        PrintStream errPs = new PrintStream(errorLog);
                        e.printStackTrace(errPs);
                    } catch (Exception err) {
                        //если файл создать не удалось
                        if (errorLog.exists()) {
                            errorLog.delete();
                        }
                    }
                }
                return errorLog;
            }

            // The final name is OutlookSyncBackup_ plus the timestamp plus .zip, with .encr added
            // when a password was given, so restore can tell an encrypted backup by its ending.
            String dateFormat = is24h ? EXPORT_FILE_FORMAT_24 : EXPORT_FILE_FORMAT_12;
            String strDate = DateFormat.format(dateFormat, new Date()).toString();
            String extention = ".zip";
            if(!TextUtils.isEmpty(password)) {
                extention += ".encr";
            }
            File backup = new File(backupDir, "OutlookSyncBackup_" + strDate + extention);
            // Returns the backup file only when zipFiles succeeds, and null otherwise.
            return zipFiles(data, image, backup) ? backup : null;
        }

        @Override
        protected void onPostExecute(File backup) {
            // Runs on the main thread; with no listener, as after onPause, the result is dropped.
            super.onPostExecute(backup);
            if(backupListener != null) {
                backupListener.onStopExport(backup);
            }
        }
    }

    /**
     * Unpacks the chosen zip into backupDir in the background, moves its images into the private
     * photos folder, then imports the notes and to-do JSON files. It returns null on success or an
     * error-log file, which onStopImport tells apart.
     */
    private class ImportFromJson extends AsyncTask<Void, Void, File> {
        private ImportExportNotes importExportNotes;
        private ImportExportTodo importExportTodo;
        private BackupListener backupListener;
        private File backup;
        private File backupDir;
        private File storageDir;
        private String password;

        /**
         * The password is not taken here. setPassword must be called before execute for an
         * encrypted backup; otherwise null is passed to the importers.
         */
        public ImportFromJson(File backupDir, File backup, Context context) throws GeneralSecurityException, UnsupportedEncodingException {
            this.backup = backup;
            this.backupDir = backupDir;
            this.storageDir = context.getDir("photos", Context.MODE_PRIVATE);//папка куда сохранять фото из нот
            importExportNotes = new ImportExportNotes(context);
            importExportTodo = new ImportExportTodo(context);
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setBackupListener(BackupListener backupListener) {
            this.backupListener = backupListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(backupListener != null) {
                backupListener.onStartImport();
            }
        }

        @Override
        protected File doInBackground(Void... params) {
            File errorLog = null;
            try {
                File inPhotoDir = new File(backupDir, "EpimImg");
                // Data files land in backupDir and images in backupDir/EpimImg.
                List<File> fromBackup = unzipFiles(backup, backupDir, inPhotoDir);

                // Names already in the photos folder, read before any copying; null when the
                // folder does not exist.
                String[] existPhoto = null;
                if (storageDir.exists()) {
                    existPhoto = storageDir.list();
                }

                if (inPhotoDir.exists()) {
                    String files[] = inPhotoDir.list();
                    // Each staged image replaces a photo of the same name: the old file is
                    // deleted, the new one copied in, and the staged copy removed.
                    for (int i = 0; i < files.length; i++) {
                        if (existPhoto != null) {
                            for (int j = 0; j < existPhoto.length; j++) {
                                if (existPhoto[j].equals(files[i])) {
                                    File file = new File(storageDir, existPhoto[j]);
                                    file.delete();
                                }
                            }
                        }
                        File sourceFile = new File(inPhotoDir, files[i]);
                        File destFile = new File(storageDir, files[i]);
                        copyFile(sourceFile, destFile);
                        sourceFile.delete();
                    }
                }
                // Files are picked by name prefix, so EpimNotes.json and EpimNotes.json.encr both
                // go to the notes importer, which also gets the photos folder. Every listed file
                // is deleted after its turn, whether it was imported or not.
                for (File f : fromBackup) {
                    if (f.getName().startsWith("EpimNotes")) {
                        importExportNotes.importFromJson(f, password, storageDir);
                    } else if(f.getName().startsWith("EpimTodo")){
                        importExportTodo.importFromJson(f, password);
                    }
                    f.delete();
                }

            } catch (Exception e) {
                //create error log file
                File sdcardDir = Environment.getExternalStorageDirectory();
                // Same error-log handling as the export; errorLog stays null when external storage
                // is not mounted.
                String dateFormat = "yyyyMMddhhmmss";
                String strDate = DateFormat.format(dateFormat, new Date()).toString();
                String fileName = "OutlookSyncBackupErrorLog_" + strDate + ".txt";
                String storageState = EnvironmentCompat.getStorageState(sdcardDir);
                if (storageState.equals(Environment.MEDIA_MOUNTED)) {
                    errorLog = new File(sdcardDir, fileName);
                    try {
                        PrintStream errPs = new PrintStream(errorLog);
                        e.printStackTrace(errPs);
                    } catch (Exception err) {
                        //если файл создать не удалось
                        if (errorLog.exists()) {
                            errorLog.delete();
                        }
                    }
                }
            }
            // onStopImport reads null as success and a returned file as an error log.
            return errorLog;
        }

        @Override
        protected void onPostExecute(File errorLog) {
            super.onPostExecute(errorLog);
            if(backupListener != null) {
                backupListener.onStopImport(errorLog);
            }
        }
    }
}
