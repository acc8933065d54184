/*
 * One step of a task chain. It opens an authorized connection, checks the status code, streams the
 * body into a file while feeding the tracker inherited from BaseProgressRunnable, and always
 * disconnects. Every failure leaves as ExecutionRuntimeException. A partly written file is
 * deleted, so a later step never reads half a download.
 */
package by.alretia.android.common.worker.tasks;

import by.alretia.android.common.utils.HttpUtils;
import by.alretia.android.common.worker.BaseProgressRunnable;
import by.alretia.android.common.worker.ExecutionRuntimeException;
import by.alretia.android.common.worker.ProgressTracker;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads a url to a local file with HTTP basic auth. Progress is reported in bytes: the
 * tracker's max becomes the content length and its progress the bytes read so far. With an
 * unknown length only completion is reported.
 */
public class HttpDownloadTask extends BaseProgressRunnable {

    private static final int BUFFER_SIZE = 8192;

    private final String url;
    private final String localPath;
    private final String login;
    private final String password;

    public HttpDownloadTask(String url, String localPath, String login, String password) {
        this.url = url;
        this.localPath = localPath;
        this.login = login;
        this.password = password;
    }

    /**
     * Throws ExecutionRuntimeException on an I/O error or a non-2xx answer. An interrupted thread
     * stops the download without reporting completion.
     */
    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            // getResponseCode below performs the request if it has not been made yet.
            connection = HttpUtils.openAuthorizedConnection(url, login, password);
            int responseCode = connection.getResponseCode();
            // Any status outside 200 to 299 fails here, for example a 401 for a wrong password.
            // This happens before any file is created.
            if (responseCode < 200 || responseCode > 299) {
                throw new ExecutionRuntimeException("Server answered " + responseCode + " for " + url);
            }
            download(connection);
        } catch (IOException e) {
            // Only IOException is wrapped. The ExecutionRuntimeException thrown above is unchecked
            // and passes through unchanged.
            throw new ExecutionRuntimeException("Cannot download " + url, e);
        } finally {
            // Runs on every path, including the interrupt return inside download, so the
            // connection is always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Writes the answer to the local path and deletes the file again unless it was written
     * completely.
     */
    private void download(HttpURLConnection connection) throws IOException {
        ProgressTracker tracker = getProgressTracker();
        // -1 when unknown. Kept as int, so files must stay below 2 GB.
        int contentLength = connection.getContentLength();
        // Zero or -1 leaves the tracker's max as it was, and the per-chunk progress below is
        // skipped.
        if (contentLength > 0) {
            tracker.setProgressMax(contentLength);
        }
        File file = new File(localPath);
        // The mkdirs result is ignored, so a folder that cannot be made surfaces as an IOException
        // from FileOutputStream.
        file.getParentFile().mkdirs();
        InputStream input = null;
        OutputStream output = null;
        // Set only after the output closed without error. Any exception or the interrupt return
        // leaves it false, and finally deletes the file.
        boolean complete = false;
        try {
            input = connection.getInputStream();
            output = new FileOutputStream(file);
            byte[] buffer = new byte[BUFFER_SIZE];
            // read can return fewer bytes than the buffer holds, so the total grows by each actual
            // count.
            long total = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                // isInterrupted keeps the flag set, so ComplexTask sees the cancel too.
                if (Thread.currentThread().isInterrupted()) {
                    // Returns before the final setProgress, so a cancelled download never reports
                    // completion.
                    return;
                }
                output.write(buffer, 0, count);
                total += count;
                if (contentLength > 0) {
                    // Example: a 20000-byte body read as 8192, 8192 and 3616 bytes reports 8192,
                    // 16384, then 20000 against a max of 20000.
                    tracker.setProgress(total);
                }
            }
            // Closed here, not only in finally, so a failing flush or close throws while complete
            // is still false. The second close in finally then does nothing.
            output.close();
            complete = true;
        } finally {
            closeQuietly(output);
            closeQuietly(input);
            if (!complete) {
                file.delete();
            }
        }
        // With a known length this repeats the last value. With an unknown length it is the only
        // report and sets progress to whatever max the tracker already had.
        tracker.setProgress(tracker.getProgressMax());
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // the result is already decided
            }
        }
    }
}
