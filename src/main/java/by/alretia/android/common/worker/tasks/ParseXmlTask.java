/*
 * Opens a local file and passes the stream to the handler, which does all the parsing and keeps
 * whatever it extracts. The task owns only opening and closing the file and reporting completion.
 */
package by.alretia.android.common.worker.tasks;

import by.alretia.android.common.worker.BaseProgressRunnable;
import by.alretia.android.common.worker.ExecutionRuntimeException;
import by.alretia.android.common.xml.XmlHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Hands a local XML file to an XmlHandler. Progress is reported once, when the parse is done.
 */
public class ParseXmlTask extends BaseProgressRunnable {

    private final XmlHandler handler;
    private final String filePath;

    public ParseXmlTask(XmlHandler handler, String filePath) {
        this.handler = handler;
        this.filePath = filePath;
    }

    /**
     * Parser and I/O errors, a missing file included, become ExecutionRuntimeException.
     */
    @Override
    public void run() {
        try {
            // Opened outside the inner try, so a missing file throws FileNotFoundException while
            // there is still nothing to close.
            InputStream stream = new FileInputStream(filePath);
            try {
                handler.parse(stream);
            } finally {
                // Closed even if the handler throws, so the handler cannot use the stream after
                // parse returns.
                stream.close();
            }
        } catch (XmlPullParserException e) {
            throw new ExecutionRuntimeException("Cannot parse " + filePath, e);
        } catch (IOException e) {
            throw new ExecutionRuntimeException("Cannot read " + filePath, e);
        }
        // Reached only on success, so a failed parse leaves the tracker where it was.
        getProgressTracker().setProgress(getProgressTracker().getProgressMax());
    }
}
