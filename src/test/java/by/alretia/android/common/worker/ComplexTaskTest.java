/*
 * Runs real task chains against a local CatalogServer that serves stub files behind basic auth.
 * The tests check end status, the data a step extracts, per-step progress and cleanup after a
 * failure. Each test gets a fresh server and a fresh temporary folder.
 */
package by.alretia.android.common.worker;

import android.util.Xml;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import by.alretia.android.common.worker.tasks.HttpDownloadTask;
import by.alretia.android.common.worker.tasks.ParseXmlTask;
import by.alretia.android.common.worker.tasks.UnzipTask;
import by.alretia.android.common.xml.XmlHandler;
import catalogserver.CatalogServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ComplexTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private CatalogServer server;
	private String zipUrl;

	@Before
	public void setUp() throws Exception {
		// Accepts only the login and password that the passing test gives HttpDownloadTask.
		server = new CatalogServer(new File("stubs/catalog"), "reader", "secret");
		// start(0) returns the base url, and the zip path is appended to it.
		zipUrl = server.start(0) + "/issue1.zip";
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Download, unzip and parse of an issue finish, with byte progress on the download step. */
	@Test
	public void downloadUnzipParseFinishes() throws Exception {
		File zip = new File(tmp.getRoot(), "issue1.zip");
		File dir = tmp.newFolder("issue1");
		final AtomicReference<String> title = new AtomicReference<String>();
		// Records the value that follows the first key element whose text is title, plist style.
		XmlHandler titleReader = stream -> {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(stream, "UTF-8");
			// Stops once a title is set, so the rest of the file is never read.
			while (title.get() == null && parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG && "key".equals(parser.getName())
						&& "title".equals(parser.nextText())) {
					parser.nextTag();
					title.set(parser.nextText());
				}
			}
		};
		// Steps run in order, and each step's output path is the next step's input.
		ComplexTask task = new ComplexTask("issue1",
				new HttpDownloadTask(zipUrl, zip.getPath(), "reader", "secret"),
				new UnzipTask(zip.getPath(), dir.getPath()),
				new ParseXmlTask(titleReader, new File(dir, "issue.plist").getPath()));

		assertEquals(TaskResult.Status.FINISHED, task.call().getStatus());
		assertEquals("Sample catalog spring", title.get());
		// Child 0 is the download step's tracker, matching its position in the constructor.
		ProgressTracker download = task.getProgressTracker().getChildTracker(0);
		// Max and progress both equal the zip size only when the server sent a content length.
		assertEquals(zip.length(), download.getProgressMax(), 0f);
		assertEquals(zip.length(), download.getProgress(), 0f);
		// The overall tracker reaches 1 once every step is complete.
		assertEquals(1f, task.getProgressTracker().getProgress(), 1e-6f);
	}

	/** A refused login stops the chain before its next step. */
	@Test
	public void failingStepEndsWithError() throws Exception {
		File zip = new File(tmp.getRoot(), "issue1.zip");
		final AtomicBoolean nextRan = new AtomicBoolean();
		// The wrong password is refused, and the status check throws before any file exists.
		ComplexTask refused = new ComplexTask("refused",
				new HttpDownloadTask(zipUrl, zip.getPath(), "reader", "wrong"),
				new BaseProgressRunnable() {
					@Override
					public void run() {
						nextRan.set(true);
					}
				});
		assertEquals(TaskResult.Status.ERROR, refused.call().getStatus());
		assertFalse(nextRan.get());
		// No partial file is left, because the step failed before an output stream was opened.
		assertFalse(zip.exists());
	}
}
