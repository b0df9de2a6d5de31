/*
 * Runs the backup and restore screen and does both jobs off the main thread. A backup checks
 * storage permission below Android Q. An AsyncTask then writes the notes and to-do JSON, an
 * optional password marker named by an MD5 hash, and copies of the private photos into a staging
 * folder, and zips them. A restore reads the chosen archive path from preferences and checks the
 * password against that marker when the name ends in ".encr". It unzips into the same staging
 * folder, moves the images back into the photos folder and passes the JSON to the importers. Both
 * tasks report through the BackupListener callbacks, which show and dismiss a progress dialog and
 * then show success, the saved path, or an error-log dialog whose log can be emailed.
 */
package com.priralor.android.outlooksync.interfaces;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.os.EnvironmentCompat;

import com.priralor.android.notes.backup.ImportExportNotes;
import com.priralor.android.outlooksync.R;
import com.priralor.android.outlooksyncm.BackupListener;
import com.priralor.android.outlooksyncm.activities.EpimPreferenceActivity;
import com.priralor.android.outlooksyncm.dialogs.InputPasswordDialog;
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

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as its own BackupListener: each task calls the start callback from onPreExecute and the
 * stop callback from onPostExecute, both of which run on the main thread.
 */
public class GeneralSettingsActivity extends AppCompatActivity implements BackupListener {
    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult: 81
     * resumes a backup, 82 resumes a restore, 83 only refreshes the settings list once granted.
     */
    public static final int PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_1 = 81;
    public static final int PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_2 = 82;
    public static final int PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_3 = 83;
    /**
     * Stamps for the archive name; the 12-hour form ends in the AM/PM marker, without which
     * morning and evening stamps would read alike, and kk in the 24-hour form counts hours 1 to
     * 24.
     */
    private static final String EXPORT_FILE_FORMAT_12 = "yyyyMMdd'_'hhmmssaa";
    private static final String EXPORT_FILE_FORMAT_24 = "yyyyMMdd'_'kkmmss";

    /**
     * Read once in onCreate; decides which stamp ExportToJson uses for the archive name.
     */
    private boolean is24h;
    /**
     * Password of the latest backup request, kept here so an export started from the permission
     * callback still gets it; null or empty means an unencrypted backup.
     */
    private String password;

    /**
     * Lets the anonymous dialog listeners reach the activity, where this would mean the listener
     * itself.
     */
    private final GeneralSettingsActivity thisActivity = this;

    /**
     * Found by id in onCreate; onStopExport and the code 83 permission result ask it to refresh
     * its list, so it must exist in the layout.
     */
    private GeneralSettingsFragment preferenceFragment;
    /**
     * Each backup or restore builds a new task object, since an AsyncTask instance can be executed
     * only once.
     */
    private ExportToJson exportToJson;
    private ImportFromJson importFromJson;
    /**
     * Created by the start callbacks and cleared by the stop callbacks, so it is null between
     * operations.
     */
    private WaitCancelDialogFragment mProgressDialog;


    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity_layout);

        preferenceFragment = (GeneralSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settings_fragment);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.sync_settings);

        is24h = DateFormat.is24HourFormat(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs after the framework has applied the new configuration, then hands this activity to
        // MainActivity.setLang.
        MainActivity.setLang(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super finishes the activity, or the caller would not
        // receive it; both the back key and the up button end here with RESULT_OK and no data.
        setResult(Activity.RESULT_OK, null);
        super.onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource and view lookup of this activity goes through the Calligraphy wrapper
        // placed around the base context.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onStartImport() {
        mProgressDialog = new WaitCancelDialogFragment(getString(R.string.ep_restoring_backup),"");
        // Not cancelable: the task runs on regardless, and only the matching stop callback removes
        // the dialog.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onStopImport(File file) {
        // dismissAllowingStateLoss avoids the IllegalStateException a plain dismiss throws when
        // the result arrives after the activity has saved its state.
        if (mProgressDialog != null) {
            mProgressDialog.dismissAllowingStateLoss();
            mProgressDialog = null;
        }
        // The import task returns null on success and an error-log file on failure, so null is the
        // success branch here.
        if (file == null) {
            Toast.makeText(this, getString(R.string.data_successfully_restored), Toast.LENGTH_SHORT).show();
            EpimPreferenceActivity.restored(getApplicationContext());
        } else {
            // Only a file carrying the error-log prefix gets the dialog with the send option; any
            // other non-null file is reported as a failed restore.
            if (file.getName().startsWith("OutlookSyncBackupErrorLog_")) {
                showErrorMessageDialog(file.getPath());
            } else {
                Toast.makeText(this, getString(R.string.data_restoring_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onStartExport() {
        mProgressDialog = new WaitCancelDialogFragment(getString(R.string.backup_in_progress), "");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onStopExport(File file) {
        if (mProgressDialog != null) {
            mProgressDialog.dismissAllowingStateLoss();
            mProgressDialog = null;
        }
        // The export task returns the archive on success, an error log when a step threw, and null
        // when zipping failed or no log could be written.
        if (file != null) {
            if (file.getName().startsWith("OutlookSyncBackupErrorLog_")) {
                showErrorMessageDialog(file.getPath());
            } else {
                String message = String.format(getString(R.string.backup_was_saved_to), file.getPath());
                showMessageDialog(message);
            }
        } else {
            Toast.makeText(this, R.string.export_file_error, Toast.LENGTH_SHORT).show();
        }

        // Runs for every outcome, so the settings list is refreshed after failures as well as
        // after a saved backup.
        preferenceFragment.updateSettingsList();
    }

    /**
     * Shows the log path with an OK button that only closes the dialog and a button that emails
     * the log.
     */
    private void showErrorMessageDialog(final String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.operation_failed);

        String message = String.format(getString(R.string.ac_error_info), path);
        builder.setMessage(message);

        builder.setNegativeButton(R.string.ok, null);

        builder.setPositiveButton(R.string.ac_send_to_support, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // FileProvider turns the path into a content URI under this authority; the
                // authority must match a provider declared for the app whose paths cover the log's
                // folder, or getUriForFile throws IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(thisActivity, "com.priralor.android.outlooksync.provider", new File(path));
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("vnd.android.cursor.dir/email");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@example.com"});
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Android OutlookSync backup error log");
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });

        builder.create().show();
    }

    /**
     * Plain message dialog with a single OK button, used to report where the archive was saved.
     */
    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);

        builder.setNegativeButton(R.string.ok, null);

        builder.create().show();
    }

    /**
     * Copies src over dst with one transferTo call; dst is created or truncated because the output
     * stream opens without append. Closing the channels in finally releases both files even when
     * the transfer throws, and the IOException still reaches the caller.
     */
    private void copyFile(File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = new FileOutputStream(dst);
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        try {
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Returns the MD5 of the string's bytes in the platform default charset as lowercase hex, or
     * an empty string when MD5 is unavailable. Export and restore both depend on it: the export
     * names an empty marker file after it, and the restore recomputes it to check a typed
     * password.
     */
    @SuppressLint("DefaultLocale")
    private String md5(String string) {
        try {
            //Create MessageDigest object for MD5
            MessageDigest digest = MessageDigest.getInstance("MD5");

            //Update input string in message digest
            digest.update(string.getBytes());

            //Converts message digest value in base 16 (hex)
            byte messageDigest[] = digest.digest();

            StringBuffer md5Hash = new StringBuffer();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF gives the unsigned byte before toHexString, so byte -1 becomes
                // 255 and appends "ff" rather than the sign-extended "ffffffff".
                md5Hash.append(Integer.toHexString(0xFF & aMessageDigest));
            }

            return md5Hash.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Writes each file in files as a top-level entry, then the images under an EpimImg/ folder
     * entry, and deletes each source right after storing it. Returns false and deletes the partial
     * archive on any IOException.
     */
    private boolean zipFiles(List<File> files, List<File> imgFiles, File zipFile) {
        final int BUFFER = 1024;
        byte data[] = new byte[BUFFER];

        try {
            FileOutputStream dest = new FileOutputStream(zipFile);
            ZipOutputStream out = new ZipOutputStream(dest);

            for (File file : files) {
                FileInputStream fi = new FileInputStream(file);
                ZipEntry entry = new ZipEntry(file.getName());
                out.putNextEntry(entry);
                int count;
                while ((count = fi.read(data)) > 0) {
                    out.write(data, 0, count);
                }
                out.closeEntry();
                fi.close();
                // Sources are staging copies in the backup folder, so they are removed once they
                // are inside the archive.
                file.delete();
            }

            // The folder entry is written only when there are images, so an archive without photos
            // has no EpimImg/ entry.
            if (imgFiles.size() > 0) {
                ZipEntry direntry = new ZipEntry("EpimImg/");
                out.putNextEntry(direntry);

                for (File file : imgFiles) {
                    FileInputStream fi = new FileInputStream(file);
                    // The EpimImg/ prefix is what unzipFiles uses to send these entries back to
                    // the image folder on restore.
                    ZipEntry entry = new ZipEntry("EpimImg/" + file.getName());
                    out.putNextEntry(entry);
                    int count;
                    while ((count = fi.read(data)) > 0) {
                        out.write(data, 0, count);
                    }
                    out.closeEntry();
                    fi.close();
                    file.delete();
                }
            }

            // Closing the zip stream writes the archive's central directory; without it the
            // archive could not be read back.
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            zipFile.delete();
            return false;
        }
        return true;
    }

    /**
     * Starts a backup with an optional password. Below Android Q both storage permissions must be
     * held, or they are requested with code 81 and the export resumes in
     * onRequestPermissionsResult. From Q on the backup goes to the app-specific external folder
     * and no check is made.
     */
    public void onBackupClick(String pass) {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        password = pass;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            // Permission to access the storage is missing.
            ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_1);
        } else {
            // Exceptions from building the task, such as the GeneralSecurityException its
            // constructor declares, are shown as a toast rather than ending the activity.
            try {
                exportToJson();
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Picks the output folder by Android version and creates it if missing. It then starts the
     * export with this activity as listener, which must be set before execute so onPreExecute can
     * show the progress dialog.
     */
    private void exportToJson() throws GeneralSecurityException, UnsupportedEncodingException {
        File dir = new File(Environment.getExternalStorageDirectory(), "OutlookSyncBackup");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dir = new File(getExternalFilesDir(null), "OutlookSyncBackup");
        }
        if (!dir.exists())
            dir.mkdir();
        exportToJson = new ExportToJson(dir, this, password);
        exportToJson.setBackupListener(this);
        exportToJson.execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each code resumes the operation that asked, reading only grantResults[0]; a denied
        // backup or restore shows its error toast, while a denied code 83 does nothing.
        if (requestCode == PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_1) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                try {
                    exportToJson();
                } catch (Exception e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.export_file_error, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_2) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                try {
                    importFromJson();
                } catch (Exception e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.open_file_error, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_3) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                preferenceFragment.updateSettingsList();
            }
        }
    }

    /**
     * Background backup: builds the JSON exports, an optional password marker and photo copies in
     * the backup folder, zips them, and hands the archive or an error log to the listener.
     */
    private class ExportToJson extends AsyncTask<Void, Void, File> {

        /**
         * Read from the AndroidClient preferences in the constructor with a default of true, so
         * both data sets are exported unless switched off.
         */
        private boolean exportTodo, exportNotes;

        private String password;
        private BackupListener backupListener;

        private File storageDir;
        private File backupDir;
        private ImportExportTodo importExportTodo;
        private ImportExportNotes importExportNotes;

        /**
         * Called on the main thread before execute; getDir returns the private photos folder and
         * creates it when absent.
         */
        public ExportToJson(File backupDir, Context context, String password) throws GeneralSecurityException, UnsupportedEncodingException {
            this.password = password;

            this.backupDir = backupDir;
            this.storageDir = context.getDir("photos", MODE_PRIVATE);
            importExportNotes = new ImportExportNotes(context);
            importExportTodo = new ImportExportTodo(context);

            SharedPreferences prefs = getSharedPreferences("AndroidClient", MODE_PRIVATE);
            exportTodo = prefs.getBoolean(getString(R.string.epim_settings_key_backup_todo), true);
            exportNotes = prefs.getBoolean(getString(R.string.epim_settings_key_backup_notes), true);
        }

        public void setBackupListener(BackupListener backupListener) {
            this.backupListener = backupListener;
        }

        /**
         * onPreExecute and onPostExecute run on the main thread, which lets the listener show and
         * dismiss the progress dialog directly.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (backupListener != null)
                backupListener.onStartExport();
        }

        @Override
        protected File doInBackground(Void... voids) {
            List<File> files = new ArrayList<>();
            List<File> imgFiles = new ArrayList<>();

            // One suffix marks everything as encrypted. With password "abc" the task writes the
            // MD5 of "abc" plus ".hash", "EpimNotes.json.encr" and "EpimTodo.json.encr", and the
            // archive name ends in ".zip.encr". With a null or empty password there is no marker
            // and the names end in ".json" and ".zip".
            String ending = TextUtils.isEmpty(password) ? "" : ".encr";

            try {
                if (!TextUtils.isEmpty(password)) {
                    // The marker file stays empty; only its name carries the hash that the restore
                    // compares against.
                    File cryptoFile = new File(backupDir, md5(password) + ".hash");
                    cryptoFile.createNewFile();
                    files.add(cryptoFile);
                }

                if (exportNotes) {
                    File notesFile = new File(backupDir, "EpimNotes.json" + ending);
                    importExportNotes.exportToJson(notesFile, password);
                    files.add(notesFile);
                }
                if (exportTodo) {
                    File todoFile = new File(backupDir, "EpimTodo.json" + ending);
                    importExportTodo.exportToJson(todoFile, password);
                    files.add(todoFile);
                }

                // Staging folder for photo copies: regular files from an earlier run are deleted
                // first and subfolders are kept, so the archive holds only the current photos.
                File imgDir = new File(backupDir, "EpimImg");
                if (imgDir.exists()) {
                    String[] files2Delete = imgDir.list();
                    for (int i = 0; i < files2Delete.length; i++) {
                        File tempFile = new File(imgDir, files2Delete[i]);
                        if (!tempFile.isDirectory())
                            tempFile.delete();
                    }
                } else {
                    imgDir.mkdirs();
                }

                // Each entry of the private photos folder is copied into the staging folder, and
                // the copy rather than the original is queued, because zipFiles deletes what it
                // stores.
                if (storageDir.exists()) {
                    String[] imgNames = storageDir.list();
                    for (int i = 0; i < imgNames.length; i++) {
                        File img = new File(storageDir, imgNames[i]);
                        File dst = new File(imgDir, img.getName());
                        copyFile(img, dst);

                        imgFiles.add(dst);
                    }
                }
            } catch (Exception e) {
                // Any failure in the steps above ends the task here: the stack trace goes to a
                // timestamped error-log file in the external storage root, or in the app-specific
                // external folder from Android Q on.
                File sdCard = Environment.getExternalStorageDirectory();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    sdCard = getApplicationContext().getExternalFilesDir(null);
                }

                File logFile = null;
                String fileName = "OutlookSyncBackupErrorLog_" + DateFormat.format("yyyyMMddhhmmss", new Date()).toString() + ".txt";
                // The log is written only when that storage is mounted; otherwise logFile stays
                // null and the listener receives null.
                if ((EnvironmentCompat.getStorageState(sdCard)).equals(Environment.MEDIA_MOUNTED)) {
                    logFile = new File(sdCard, fileName);
                    try {
                        PrintStream print = new PrintStream(logFile);
                        e.printStackTrace(print);
                    } catch (Exception ex) {
                        if (logFile != null && logFile.exists()) {
                            logFile.delete();
                        }
                    }

                }
                // The error-log prefix in the name is how onStopExport tells this log from a
                // finished archive.
                return logFile;
            }

            // The name is the backup prefix, an underscore, the eight-digit date, an underscore
            // and six time digits, followed by the AM/PM marker in 12-hour mode.
            String fileName = is24h ? "OutlookSyncBackup_" + DateFormat.format(EXPORT_FILE_FORMAT_24, new Date()).toString() :
                    "OutlookSyncBackup_" + DateFormat.format(EXPORT_FILE_FORMAT_12, new Date()).toString();

            File zipFile = new File(backupDir, fileName + ".zip" + ending);
            // A failed zip returns null, which onStopExport reports with the export error toast.
            if (!zipFiles(files, imgFiles, zipFile))
                return null;

            return zipFile;
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            if (backupListener != null)
                backupListener.onStopExport(file);
        }
    }

    /**
     * Shares as text/csv the file whose path is stored under the share key in the app preferences.
     * Uri.fromFile yields a file URI, which is turned into a FileProvider content URI before it is
     * handed to other apps.
     */
    public void onShareClick() {
        SharedPreferences prefs = getSharedPreferences(GeneralSettingsFragment.EPIM_PREFS, MODE_PRIVATE);
        String path = prefs.getString(getString(R.string.epim_settings_key_share), "");
        Uri uri = Uri.fromFile(new File(path));
        if (uri.getScheme().equals("file")) {
            uri = FileProvider.getUriForFile(
                    this,
                    "com.priralor.android.outlooksync.provider",
                    new File(uri.getPath()));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Asks for confirmation before restoring from path. On yes, below Android Q it requests the
     * missing storage permissions with code 82; otherwise it starts the restore at once.
     */
    public void showImportDialog(final String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String message = String.format(getString(R.string.ep_shure_restore), path);
        builder.setMessage(message);

        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(thisActivity, permissions, PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_2);
                } else {
                    try {
                        importFromJson();
                    } catch (Exception e) {
                        Toast.makeText(thisActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        builder.setNegativeButton(getString(R.string.no), null);
        builder.create().show();
    }

    /**
     * Reads only the entry names of the archive, without extracting. On an IOException it returns
     * the names read so far, possibly none, and the password check then fails.
     */
    private List<String> getFileNameList(File zipFile) {
        List<String> names = new ArrayList<>();
        try {
            FileInputStream fin = new FileInputStream(zipFile);
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                names.add(ze.getName());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return names;
    }

    /**
     * Extracts every file entry. Names ending in .jpg or .jpeg in any case, and anything under
     * EpimImg/, go to imgDir with that prefix removed; all others go to dir. For example
     * "EpimImg/a.png" becomes imgDir/a.png and "EpimTodo.json" becomes dir/EpimTodo.json, while
     * "../x.json" resolves outside dir and is skipped.
     */
    private List<File> unzipFiles(File zipFile, File dir, File imgDir) throws IOException {
        List<File> files = new ArrayList<>();
        final int BUFFER = 1024;
        try {
            FileInputStream fin = new FileInputStream(zipFile);
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze;

            // Created up front so image entries can be written without a check per entry.
            if (!imgDir.exists())
                imgDir.mkdirs();

            while ((ze = zin.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    continue;
                }
                File file;
                if (ze.getName().toLowerCase().endsWith(".jpg") || ze.getName().toLowerCase().endsWith(".jpeg") || ze.getName().startsWith("EpimImg/")) {
                    file = new File(imgDir, ze.getName().replaceFirst("EpimImg/", ""));
                    if (!isInsideDir(file, imgDir)) {
                        continue;
                    }
                } else {
                    file = new File(dir, ze.getName());
                    if (!isInsideDir(file, dir)) {
                        continue;
                    }
                }
                // A file of the same name already in the target folder is overwritten.
                FileOutputStream fout = new FileOutputStream(file);

                BufferedOutputStream bufout = new BufferedOutputStream(fout, BUFFER);
                byte[] buffer = new byte[BUFFER];
                int read = -1;
                // Reads from the ZipInputStream stop at the end of the current entry, so this loop
                // copies exactly one entry.
                while ((read = zin.read(buffer, 0, BUFFER)) != -1) {
                    bufout.write(buffer, 0, read);
                }

                bufout.flush();
                bufout.close();
                files.add(file);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Logged and rethrown so the import task's catch block writes the error log.
            throw e;
        }
        return files;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and requires a separator
     * after the folder path. With dir /a/b, the file /a/b/c passes, while /a/bc and /a/b itself
     * fail.
     */
    private boolean isInsideDir(File file, File dir) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
    }

    /**
     * Starts a restore from the path stored under the restore key, staging into the same folder a
     * backup uses. An archive whose name ends in ".encr" first asks for a password; any other runs
     * at once with a null password.
     */
    private void importFromJson() throws GeneralSecurityException, UnsupportedEncodingException {
        SharedPreferences prefs = getSharedPreferences(GeneralSettingsFragment.EPIM_PREFS, MODE_PRIVATE);
        String path = prefs.getString(getString(R.string.epim_settings_key_restore), "");
        final File backupFile = new File(path);
        File dir = new File(Environment.getExternalStorageDirectory(), "OutlookSyncBackup");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dir = new File(getExternalFilesDir(null), "OutlookSyncBackup");
        }
        if (!dir.exists()) dir.mkdir();

        // Built before the password is known; setPassword supplies it once the password dialog
        // accepts one.
        importFromJson = new ImportFromJson(dir, backupFile, this);

        if (backupFile.getName().endsWith(".encr")) {
            final InputPasswordDialog dialog = new InputPasswordDialog(this, null);
            dialog.setOnSetPasswordListener(new InputPasswordDialog.OnSetPasswordListener() {
                @Override
                public void onSetPassword(String password) {
                    // The password is accepted only when the archive holds an entry named with its
                    // MD5 plus ".hash", the empty marker the export wrote.
                    boolean fileCorrect = false;
                    String hash = md5(password) + ".hash";
                    List<String> fileNames = getFileNameList(backupFile);
                    for (String name : fileNames) {
                        if (hash.equals(name)) {
                            fileCorrect = true;
                            break;
                        }
                    }
                    // On a wrong password the dialog stays open for another try; on a match it
                    // closes and the task executes with that password.
                    if (fileCorrect) {
                        dialog.dismiss();
                        importFromJson.setPassword(password);
                        importFromJson.setBackupListener(thisActivity);
                        importFromJson.execute();
                    } else {
                        Toast.makeText(thisActivity, getString(R.string.ep_incorrect_password), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            dialog.show();
        } else {
            importFromJson.setBackupListener(thisActivity);
            importFromJson.execute();
        }
    }

    /**
     * Background restore: unzips the archive, moves its images into the private photos folder,
     * imports the notes and to-do JSON, and deletes the extracted files. Returns null on success
     * or an error log on failure.
     */
    private class ImportFromJson extends AsyncTask<Void, Void, File> {

        private String password;
        private BackupListener backupListener;
        private File storageDir;
        private File backup;
        private File backupDir;
        private ImportExportTodo importExportTodo;
        private ImportExportNotes importExportNotes;

        public ImportFromJson(File backupDir, File backupFile, Context context) throws GeneralSecurityException, UnsupportedEncodingException {
            this.backup = backupFile;
            this.backupDir = backupDir;
            storageDir = context.getDir("photos", MODE_PRIVATE);
            importExportNotes = new ImportExportNotes(context);
            importExportTodo = new ImportExportTodo(context);
        }

        /**
         * Called before execute only for encrypted archives; otherwise the field stays null.
         */
        public void setPassword(String password) {
            this.password = password;
        }

        public void setBackupListener(BackupListener backupListener) {
            this.backupListener = backupListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (backupListener != null)
                backupListener.onStartImport();
        }

        @Override
        protected File doInBackground(Void... voids) {
            try {
                File imgDir = new File(backupDir, "EpimImg");
                // Extraction comes first, so an unreadable archive fails before any existing photo
                // is touched.
                List<File> files = unzipFiles(backup, backupDir, imgDir);

                String[] imgStorage = null;
                if (storageDir.exists()) {
                    imgStorage = storageDir.list();
                }

                // Each staged image replaces a photo of the same name: the old one is deleted, the
                // staged copy is copied in and then removed from staging.
                if (imgDir.exists()) {
                    String[] imgNames = imgDir.list();
                    for (int i = 0; i < imgNames.length; i++) {
                        if (imgStorage != null) {
                            for (int j = 0; j < imgStorage.length; j++) {
                                if (imgStorage[j].equals(imgNames[i])) {
                                    File f = new File(storageDir, imgStorage[j]);
                                    f.delete();
                                }
                            }
                        }
                        File img = new File(imgDir, imgNames[i]);
                        final File dstCopy = new File(storageDir, imgNames[i]);
                        copyFile(img, dstCopy);
                        img.delete();
                    }
                }

                // JSON files are matched by name prefix once the images are in place, and the
                // notes importer also receives the photos folder. Each extracted file, including
                // the hash marker, is deleted afterwards.
                for (File file : files) {
                    if (file.getName().startsWith("EpimNotes")) {
                        importExportNotes.importFromJson(file, password, storageDir);
                    } else if (file.getName().startsWith("EpimTodo")) {
                        importExportTodo.importFromJson(file, password);
                    }
                    file.delete();
                }
            } catch (Exception e) {
                // Same error-log handling as the export task: returns the log file, or null when
                // the storage is not mounted.
                File sdCard = Environment.getExternalStorageDirectory();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    sdCard = getApplicationContext().getExternalFilesDir(null);
                }

                File logFile = null;
                String fileName = "OutlookSyncBackupErrorLog_" + DateFormat.format("yyyyMMddhhmmss", new Date()).toString() + ".txt";
                if ((EnvironmentCompat.getStorageState(sdCard)).equals(Environment.MEDIA_MOUNTED)) {
                    logFile = new File(sdCard, fileName);
                    try {
                        PrintStream print = new PrintStream(logFile);
                        e.printStackTrace(print);
                    } catch (Exception ex) {
                        if (logFile != null && logFile.exists()) {
                            logFile.delete();
                        }
                    }

                }
                return logFile;
            }
            // Null tells onStopImport that the restore succeeded.
            return null;
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            if (backupListener != null)
                backupListener.onStopImport(file);
        }
    }

    /**
     * Deprecated managed-dialog hook; returning null means no dialog is created for any id.
     */
    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id) {
        return null;
    }
}
