/*
 * Reads an issue property list with an XML pull parser into one Issue plus its pages, overlays and
 * table-of-contents entries, then stores them and marks the given IssueMeta as full. parseRootDict
 * creates the issue and walks its keys, handing the pages array to parsePagesArray, which gathers
 * each page's overlays through parsePageDict and parseOverlaysArray, and the table_of_contents
 * array to a recursive pair of TOC methods. The parsed objects accumulate in the issue, pages,
 * overlays and tocEntries fields, each child holding a reference to its parent object. Saving
 * writes the issue, then pages, overlays and TOC entries in that order, so referenced rows come
 * first; an SQLException is rethrown as ExecutionRuntimeException.
 */
package de.galvetix.dentaurum.dentalproducts.db.xml;

import android.content.Context;
import android.util.Log;

import by.alretia.android.common.worker.ExecutionRuntimeException;
import by.alretia.android.common.xml.DatabaseXmlHandler;

import com.j256.ormlite.misc.TransactionManager;

import de.galvetix.dentaurum.dentalproducts.db.DatabaseHelper;
import de.galvetix.dentaurum.dentalproducts.db.dao.IssueDao;
import de.galvetix.dentaurum.dentalproducts.db.dao.IssueSettingsDao;
import de.galvetix.dentaurum.dentalproducts.db.dao.OverlayDao;
import de.galvetix.dentaurum.dentalproducts.db.dao.PageDao;
import de.galvetix.dentaurum.dentalproducts.db.dao.TableOfContentsEntryDao;
import de.galvetix.dentaurum.dentalproducts.db.entity.Issue;
import de.galvetix.dentaurum.dentalproducts.db.entity.IssueMeta;
import de.galvetix.dentaurum.dentalproducts.db.entity.IssueSettings;
import de.galvetix.dentaurum.dentalproducts.db.entity.IssueState;
import de.galvetix.dentaurum.dentalproducts.db.entity.Overlay;
import de.galvetix.dentaurum.dentalproducts.db.entity.Page;
import de.galvetix.dentaurum.dentalproducts.db.entity.TableOfContentsEntry;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class IssueXmlHandler extends DatabaseXmlHandler<DatabaseHelper> {

	private static final String TAG = IssueXmlHandler.class.getSimpleName();
	/**
	 * Supplies the externalId copied onto the issue, and is the row updated to IS_FULL after a
	 * successful save.
	 */
	private final IssueMeta issueMeta;

	private Issue issue;
	private List<Page> pages = new ArrayList<Page>();
	/**
	 * Filled directly by parsePageDict as each page is read, across all pages, rather than
	 * returned through parsePagesArray.
	 */
	private List<Overlay> overlays = new ArrayList<Overlay>();
	/**
	 * Kept in parent-before-child order by the insertion positions used in parseRootDict and
	 * parseTOCEntryDict.
	 */
	private List<TableOfContentsEntry> tocEntries = new ArrayList<TableOfContentsEntry>();

	public IssueXmlHandler(Context context, IssueMeta issueMeta) {
		super(context);
		this.issueMeta = issueMeta;
	}

	@Override
	protected void parseInternal(InputStream is) throws XmlPullParserException, IOException {

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(is, null);

		long totalTicks = System.currentTimeMillis();

		int event = -1;
		while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_TAG:
				if ("dict".equals(parser.getName())) {
					parseRootDict(parser);
				}
				break;
			}
		}

			Log.d(TAG, "parse finished in : " + (System.currentTimeMillis() - totalTicks) + "ms");

			final DatabaseHelper dbHelper = getDatabaseHelper();
			final TransactionManager transactionManager = getTransactionManager();

			if (issue != null) {
				try {
					final IssueDao issueDao = dbHelper.getIssueDao();
					final IssueSettingsDao issueSettingsDao = dbHelper.getIssueSettingsDao();
					final PageDao pageDao = dbHelper.getPageDao();
					final OverlayDao overlayDao = dbHelper.getOverlayDao();
					final TableOfContentsEntryDao tableOfContentsEntryDao = dbHelper.getTableOfContentsEntryDao();

					final List<IssueSettings> issueSettingsList = issueSettingsDao.queryForAll();
					// At least one IssueSettings row must exist: the issue takes the last row
					// queryForAll returns, and an empty result makes get(-1) throw
					// IndexOutOfBoundsException, which the SQLException handler below does not
					// catch.
					final IssueSettings issueSettings = issueSettingsList.get(issueSettingsList.size() - 1);
					issue.settings = issueSettings;
					issue.externalId = issueMeta.getExternalId();

					long ticks = System.currentTimeMillis();
					// The issue is created outside any transaction, while pages, overlays and TOC
					// entries each get their own, so a later failure does not undo earlier steps.
					issueDao.create(issue);
					Log.d(TAG, "issue saved: " + (System.currentTimeMillis() - ticks) + "ms");

					ticks = System.currentTimeMillis();
					transactionManager.callInTransaction(new Callable<Object>() {
						@Override
						public Object call() throws Exception {
							for (Page p : pages) {
								pageDao.create(p);
							}

							return null;
						}
					});
					Log.d(TAG, "pages saved: " + (System.currentTimeMillis() - ticks) + "ms");

					ticks = System.currentTimeMillis();
					// overlays are saved in batches, one transaction per batch
					int from = 0;
					int step = 1000;
					int to = 0;
					// Worked example: 2500 overlays give batches [0,1000), [1000,2000) and
					// [2000,2500); with no overlays the body never runs. to is recomputed before
					// use, so its initial 0 only lets the loop start.
					while (to < overlays.size()) {
						to = Math.min(from + step, overlays.size());
						final List<Overlay> subOverlays = overlays.subList(from, to);
						transactionManager.callInTransaction(new Callable<Object>() {
							@Override
							public Object call() throws Exception {
								for (Overlay o : subOverlays) {
									overlayDao.create(o);
								}

								return null;
							}
						});
						from = to;
					}
					Log.d(TAG, "overlays saved: " + (System.currentTimeMillis() - ticks) + "ms");

					ticks = System.currentTimeMillis();
					transactionManager.callInTransaction(new Callable<Object>() {
						@Override
						public Object call() throws Exception {
							for (TableOfContentsEntry tocEntry : tocEntries) {
								tableOfContentsEntryDao.create(tocEntry);
							}

							return null;
						}
					});
					Log.d(TAG, "TOC saved: " + (System.currentTimeMillis() - ticks) + "ms");

					// The meta row is marked IS_FULL only after every issue row is written.
					issueMeta.setState(IssueState.IS_FULL);
					dbHelper.getIssueMetaDao().update(issueMeta);

				} catch (SQLException e) {
					Log.e(TAG, "Error saving issue data: " + e.getMessage(), e);
					// Wrapping lets the failure leave parseInternal, whose signature allows only
					// XML and IO exceptions; issueMeta then keeps its previous state because the
					// update above is skipped.
					throw new ExecutionRuntimeException("Error saving issue data", e);
				}
			}

			Log.d(TAG, "parse and save OVERALL : " + (System.currentTimeMillis() - totalTicks) + "ms");

	}

	/**
	 * The returned issue is the same object stored in the issue field; parseInternal ignores the
	 * return value.
	 */
	private Issue parseRootDict(XmlPullParser parser) throws IOException, XmlPullParserException {
		issue = new Issue();

		final int currentDepth = parser.getDepth();
		String lastKey = null;
		String name = null;
		while (true) {
			int type = parser.next();
			// currentDepth is the dict's start-tag depth, and its own end tag reports the same
			// depth, so the first END_TAG at or above it ends this dict; END_DOCUMENT stops on
			// truncated input. Every parse method here ends the same way.
			if (type == XmlPullParser.END_TAG && parser.getDepth() <= currentDepth) {
				break;
			}
			if (type == XmlPullParser.END_DOCUMENT) {
				break;
			}
			switch (type) {
			case XmlPullParser.START_TAG:
				name = parser.getName();
				// Values are routed by the last key text, since plist values follow their key;
				// e.g. <key>pages</key><array> goes to parsePagesArray. A second pages array would
				// be appended, its numbering starting again at 0.
				if ("array" .equals(name) && "pages".equals(lastKey)) {
					pages.addAll(parsePagesArray(parser));
				} else if ("array" .equals(name) && "table_of_contents".equals(lastKey)) {
					// Top-level entries go to the front of tocEntries. Nested entries were already
					// added as each subsection closed, each subsection before the entries nested
					// in it. For example, A containing B containing C ends as [A, B, C], so every
					// parent is saved before its children.
					tocEntries.addAll(0, parseTableOfContentsArray(parser, null));
				}
				break;
			case XmlPullParser.END_TAG:
				name = null;
				break;
			case XmlPullParser.TEXT:
				String text = parser.getText();
				if ("key" .equals(name)) {
					lastKey = text;
				} else if ("string" .equals(name)) {
					if ("pdf_name".equals(lastKey)) {
						issue.pdfName = text;
					} else if ("title".equals(lastKey)) {
						issue.title = text;
					}
				}
				break;
			}
		}
		return issue;
	}

	private List<Page> parsePagesArray(XmlPullParser parser) throws IOException, XmlPullParserException {
		List<Page> pages = new ArrayList<Page>();

		final int currentDepth = parser.getDepth();
		int pageNumber = 0;
		while (true) {
			int type = parser.next();
			if (type == XmlPullParser.END_TAG && parser.getDepth() <= currentDepth) {
				break;
			}
			if (type == XmlPullParser.END_DOCUMENT) {
				break;
			}
			switch (type) {
			case XmlPullParser.START_TAG:
				final String name = parser.getName();
				if ("dict".equals(name)) {
					final Page page = parsePageDict(parser);
					page.setIssue(issue);
					// Pages are numbered from 0 by their position among the dicts of this array;
					// the third page dict gets number 2.
					page.number = pageNumber++;
					pages.add(page);
				}
				break;
			}
		}

		Log.d(TAG, "Found Pages: " + pages.size());
		return pages;
	}

	private Page parsePageDict(XmlPullParser parser) throws IOException, XmlPullParserException {
		Page page = new Page();

		String name = null;
		String lastKey = null;
		final int currentDepth = parser.getDepth();
		while (true) {
			int type = parser.next();
			if (type == XmlPullParser.END_TAG && parser.getDepth() <= currentDepth) {
				break;
			}
			if (type == XmlPullParser.END_DOCUMENT) {
				break;
			}
			switch (type) {
			case XmlPullParser.START_TAG:
				name = parser.getName();
				// A page's overlays go straight into the overlays field, each already pointing at
				// this page object.
				if ("array" .equals(name) && "overlays".equals(lastKey)) {
					List<Overlay> overlays = parseOverlaysArray(parser, page);
					this.overlays.addAll(overlays);
				}
				break;
			case XmlPullParser.END_TAG:
				name = null;
				break;
			case XmlPullParser.TEXT:
				String text = parser.getText();
				if ("key" .equals(name)) {
					lastKey = text;
				} else if ("string".equals(name) && "fulltext".equals(lastKey)) {
					page.fullText = text;
				} else if ("string".equals(name) && "text".equals(lastKey)) {
					page.text = text;
				}
				break;
			}
		}
		return page;
	}

	private List<Overlay> parseOverlaysArray(XmlPullParser parser, Page page) throws IOException, XmlPullParserException {
		List<Overlay> overlays = new ArrayList<Overlay>();

		final int currentDepth = parser.getDepth();
		while (true) {
			int type = parser.next();
			if (type == XmlPullParser.END_TAG && parser.getDepth() <= currentDepth) {
				break;
			}
			if (type == XmlPullParser.END_DOCUMENT) {
				break;
			}
			switch (type) {
			case XmlPullParser.START_TAG:
				final String name = parser.getName();
				if ("dict".equals(name)) {
					final Overlay o = parseOverlayDict(parser);
					o.setPage(page);
					overlays.add(o);
				}
				break;
			}
		}

		return overlays;
	}

	private Overlay parseOverlayDict(XmlPullParser parser) throws IOException, XmlPullParserException {
		Overlay o = new Overlay();

		String name = null;
		String lastKey = null;
		final int currentDepth = parser.getDepth();
		while (true) {
			int type = parser.next();
			if (type == XmlPullParser.END_TAG && parser.getDepth() <= currentDepth) {
				break;
			}
			if (type == XmlPullParser.END_DOCUMENT) {
				break;
			}
			switch (type) {
			case XmlPullParser.START_TAG:
				name = parser.getName();
				break;
			case XmlPullParser.END_TAG:
				name = null;
				break;
			case XmlPullParser.TEXT:
				String text = parser.getText();
				if ("key" .equals(name)) {
					lastKey = text;
				} else if ("string" .equals(name) || "integer".equals(name)) {
					if ("id" .equals(lastKey)) {
						o.id_descr = text;
					} else if ("type" .equals(lastKey)) {
						o.type = text;
					} else if ("target" .equals(lastKey)) {
						o.target = text;
					} else if ("url" .equals(lastKey)) {
						o.url = text;
					} else if ("origin_x" .equals(lastKey)) {
						// Coordinates are stored at twice the parsed value, e.g. origin_x 12.5
						// becomes 25.0; text that is not a number makes Float.parseFloat throw
						// NumberFormatException out of the parse.
						o.origin_x = Float.parseFloat(text) * 2;
					} else if ("origin_y" .equals(lastKey)) {
						o.origin_y = Float.parseFloat(text) * 2;
					} else if ("origin_right_x" .equals(lastKey)) {
						o.origin_right_x = Float.parseFloat(text) * 2;
					} else if ("origin_right_y".equals(lastKey)) {
						o.origin_right_y = Float.parseFloat(text) * 2;
					}
				}
				break;
			}
		}
		return o;
	}

	private List<TableOfContentsEntry> parseTableOfContentsArray(XmlPullParser parser, TableOfContentsEntry parentEntry) throws IOException,
			XmlPullParserException {
		List<TableOfContentsEntry> tableOfContentsEntries = new ArrayList<TableOfContentsEntry>();

		final int currentDepth = parser.getDepth();
		while (true) {
			int type = parser.next();
			if (type == XmlPullParser.END_TAG && parser.getDepth() <= currentDepth) {
				break;
			}
			if (type == XmlPullParser.END_DOCUMENT) {
				break;
			}
			switch (type) {
			case XmlPullParser.START_TAG:
				final String name = parser.getName();
				if ("dict".equals(name)) {
					final TableOfContentsEntry e = parseTOCEntryDict(parser);
					// Every entry gets parentEntry, but only top-level entries, whose parentEntry
					// is null, are linked to the issue; nested ones reach it only through their
					// parent chain.
					e.parent = parentEntry;
					if (parentEntry == null) {
						e.setIssue(issue);
					}
					tableOfContentsEntries.add(e);
				}
				break;
			}
		}

		Log.d(TAG, "Found TOC entries: " + tableOfContentsEntries.size());
		return tableOfContentsEntries;
	}

	private TableOfContentsEntry parseTOCEntryDict(XmlPullParser parser) throws IOException, XmlPullParserException {
		TableOfContentsEntry e = new TableOfContentsEntry();

		String name = null;
		String lastKey = null;
		final int currentDepth = parser.getDepth();
		while (true) {
			int type = parser.next();
			if (type == XmlPullParser.END_TAG && parser.getDepth() <= currentDepth) {
				break;
			}
			if (type == XmlPullParser.END_DOCUMENT) {
				break;
			}
			switch (type) {
			case XmlPullParser.START_TAG:
				name = parser.getName();
				if ("array" .equals(name) && "subsection".equals(lastKey)) {
					// Entries nested deeper are added while parsing, so the subsection goes before them.
					int at = tocEntries.size();
					List<TableOfContentsEntry> subsection = parseTableOfContentsArray(parser, e);
					tocEntries.addAll(at, subsection);
				}
				break;
			case XmlPullParser.END_TAG:
				name = null;
				break;
			case XmlPullParser.TEXT:
				String text = parser.getText();
				if ("key" .equals(name)) {
					lastKey = text;
				} else if ("string" .equals(name) && "backgroundImage".equals(lastKey)) {
					e.backgroundImage = text;
				} else if ("integer" .equals(name) && "pagenumber".equals(lastKey)) {
					// The stored page number is one less than the parsed value, matching the
					// zero-based Page.number from parsePagesArray, so pagenumber 1 becomes 0;
					// non-numeric text makes Integer.parseInt throw NumberFormatException.
					e.pageNumber = Integer.parseInt(text) - 1;
				} else if ("string" .equals(name) && "title".equals(lastKey)) {
					e.title = text;
				}
				break;
			}
		}
		return e;
	}

}
