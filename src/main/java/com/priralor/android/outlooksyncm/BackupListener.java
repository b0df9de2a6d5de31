/*
 * Receives start and stop events for backup export and import, with the file.
 */
package com.priralor.android.outlooksyncm;

import java.io.File;

public interface BackupListener {
    public void onStartExport();
    public void onStopExport(File file);

    public void onStartImport();
    public void onStopImport(File file);
}
