/*
 * Writes byte buffers and downloaded images to app-owned storage under random UUID file names, and
 * returns their paths. getAbsolutePath picks the first mounted external app-specific directory and
 * falls back to a private internal "attachments" directory; createAttachment and createFile write
 * under that root. Note-sheet images go instead to the private "photos" directory. Each writer
 * creates its target directory when it is absent, deletes a partly written file when writing
 * fails, and rethrows the error. deleteFile removes a file by path.
 */
package com.priralor.android.outlooksyncm.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

public class FileManager {
    public static final String ATTACHMENT_PATH = "Attachment";

    public static String getAbsolutePath(Context context) {
        // getExternalFilesDirs returns one entry per storage volume, and an entry can be null, so
        // each item is checked before its state is read.
        File[] fileDirs = ContextCompat.getExternalFilesDirs(context, null);
        File fileDir = null;

        if (fileDirs != null) {
            for(File fileDirItem : fileDirs) {
                // Only a volume in MEDIA_MOUNTED state qualifies, and the loop stops at the first
                // such volume in array order.
                if (fileDirItem != null && EnvironmentCompat.getStorageState(fileDirItem).equals(Environment.MEDIA_MOUNTED)) {
                    fileDir = fileDirItem;
                    break;
                }
            }
        }

        if (fileDir == null) {
            // Fallback used when no external volume is mounted, or the array is null; getDir
            // creates this directory when needed.
            fileDir = context.getDir("attachments", Activity.MODE_PRIVATE);
        }
        return fileDir.getAbsolutePath();
    }

    public static String getNoteSheetImagePath(Context context) {
        File path = context.getDir("photos", Activity.MODE_PRIVATE);
        return path.getAbsolutePath();
    }

    public static String createAttachment(Context context, byte[] buffer) throws IOException {
        return FileManager.createFile(context, buffer, ATTACHMENT_PATH);
    }

    public static String createNoteSheetImage(Context context, byte[] buffer) throws IOException {
        File targetDir = new File(getNoteSheetImagePath(context));
        File targetFile = null;
        FileOutputStream fileOutputStream = null;

        // The mkdirs result is not checked; if the directory still does not exist, the
        // FileOutputStream constructor below throws.
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }

        try {
            // A random UUID name gives each call its own file, so earlier images in the same
            // directory are not overwritten.
            targetFile = new File(targetDir, UUID.randomUUID().toString());
            fileOutputStream = new FileOutputStream(targetFile.getAbsolutePath());
            fileOutputStream.write(buffer, 0, buffer.length);
            fileOutputStream.flush();
        } catch (Exception e) {
            // The partial file is removed before the exception is rethrown, and the finally block
            // still closes the stream.
            if (targetFile != null && targetFile.exists()) {
                targetFile.delete();
            }
            throw e;
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
        // targetFile is non-null here, because any exception thrown before it was assigned has
        // already been rethrown.
        return targetFile.getAbsolutePath();
    }

    public static String createFile(Context context, byte[] buffer, String dir) throws IOException {
        File targetDir;
        File targetFile = null;
        FileOutputStream fileOutputStream = null;

        // A null or empty dir writes straight into the root; otherwise a subdirectory is used,
        // e.g. "Attachment" gives <root>/Attachment.
        if (TextUtils.isEmpty(dir)) {
            targetDir = new File(FileManager.getAbsolutePath(context));
        }
        else {
            targetDir = new File(FileManager.getAbsolutePath(context), dir);
        }
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        try {
            targetFile = new File(targetDir, UUID.randomUUID().toString());
            fileOutputStream = new FileOutputStream(targetFile.getAbsolutePath());
            fileOutputStream.write(buffer, 0, buffer.length);
            fileOutputStream.flush();
        } catch (Exception e) {
            if (targetFile != null && targetFile.exists()) {
                targetFile.delete();
            }
            throw e;
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
        return targetFile.getAbsolutePath();
    }

    //TODO: synchronous, call from async task
    public static File downloadNoteSheetImage(Context context, String url) throws IOException {
        // 1 KB copy buffer, the same size as the BufferedInputStream buffer below.
        byte[] buffer = new byte[1024];
        File targetDir = new File(getNoteSheetImagePath(context));
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }

        File targetFile = new File(targetDir, UUID.randomUUID().toString());
        try {
            InputStream ins = null;
            URL address = new URL(url);
            URLConnection conn = address.openConnection();
            // The response body is copied in chunks of up to 1024 bytes until read returns -1 at
            // the end of the stream.
            if ((ins = conn.getInputStream()) != null) {
                BufferedInputStream bis = new BufferedInputStream(ins, 1024);
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(targetFile);
                    int count = 0;
                    while ((count = bis.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                    }
                } finally {
                    if (fos != null) {
                        fos.flush();
                        fos.close();
                    }
                    bis.close();
                }
            }
        } catch (IOException e) {
            // An IOException from the connection or the copy removes the partly downloaded file
            // before being rethrown to the caller.
            if (targetFile.exists()) {
                targetFile.delete();
            }
            throw e;
        }
        return targetFile;
    }

    /**
     * Returns true when the file is already absent, so "nothing to delete" counts as success;
     * false only when an existing file cannot be deleted.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);

        if (file.exists()) {
            return file.delete();
        }
        return true;
    }
}
