/*
 * Opens the archive with ZipFile and walks its entries in archive order. It recreates folders and
 * copies each file's bytes under the target folder, reporting the fraction of entries done after
 * each one. The ZipFile is closed on every path, and copy closes each entry stream.
 */
package by.alretia.android.common.worker.tasks;

import by.alretia.android.common.worker.BaseProgressRunnable;
import by.alretia.android.common.worker.ExecutionRuntimeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a zip into a folder, keeping its sub-folders. Progress goes from 0 to 1 over the
 * entries.
 */
public class UnzipTask extends BaseProgressRunnable {

    private static final int BUFFER_SIZE = 8192;

    private final String zipPath;
    private final String targetDir;

    public UnzipTask(String zipPath, String targetDir) {
        this.zipPath = zipPath;
        this.targetDir = targetDir;
    }

    /**
     * Throws ExecutionRuntimeException on an I/O error. Entries unpacked before the failure stay.
     */
    @Override
    public void run() {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipPath);
            File target = new File(targetDir);
            // The entry count is the progress denominator. An archive with no entries skips the
            // loop, so the division never runs.
            int total = zipFile.size();
            int done = 0;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names are used as relative paths under target: docs/issue.plist becomes
                // targetDir/docs/issue.plist.
                File file = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parent folders are made even when the archive has no separate directory
                    // entry for them.
                    file.getParentFile().mkdirs();
                    copy(zipFile.getInputStream(entry), file);
                }
                done++;
                // Progress counts entries, not bytes: with 4 entries it goes 0.25, 0.5, 0.75 and
                // 1, whatever their sizes. The float cast keeps 1/4 from becoming 0.
                getProgressTracker().setProgress((float) done / total);
            }
        } catch (IOException e) {
            throw new ExecutionRuntimeException("Cannot unzip " + zipPath + " to " + targetDir, e);
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    // nothing was written through it
                }
            }
        }
    }

    /**
     * Copies in 8192-byte chunks. The nested finally blocks close the output before the input, and
     * they close the input even when the output file cannot be opened.
     */
    private static void copy(InputStream input, File file) throws IOException {
        try {
            OutputStream output = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }
    }
}
