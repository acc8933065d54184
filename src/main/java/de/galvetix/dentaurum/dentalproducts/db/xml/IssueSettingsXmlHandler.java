/*
 * Reads an issue settings property list from a stream with an XML pull parser, builds one
 * IssueSettings object with its toolbar buttons, and writes them to the database. parseInternal
 * hands each top-level dict to parseRootDict, which creates the settings object and descends into
 * the overlay_settings dict and the toolbar_buttons array by remembering the last key text seen.
 * The parsed objects stay in the issueSettings and toolbarButtons fields until parsing ends. Then
 * the settings row is created, and the buttons, which point at it, are inserted in one
 * transaction. An SQLException from saving is logged and not rethrown.
 */
package de.galvetix.dentaurum.dentalproducts.db.xml;

import android.content.Context;
import android.util.Log;

import by.alretia.android.common.xml.DatabaseXmlHandler;

import com.j256.ormlite.misc.TransactionManager;

import de.galvetix.dentaurum.dentalproducts.db.DatabaseHelper;
import de.galvetix.dentaurum.dentalproducts.db.dao.IssueSettingsDao;
import de.galvetix.dentaurum.dentalproducts.db.dao.ToolbarButtonDao;
import de.galvetix.dentaurum.dentalproducts.db.entity.IssueSettings;
import de.galvetix.dentaurum.dentalproducts.db.entity.ToolbarButton;
import de.galvetix.dentaurum.dentalproducts.db.masterdata.ToolbarButtonType;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class IssueSettingsXmlHandler extends DatabaseXmlHandler<DatabaseHelper> {
	private static final String TAG = "IssueSettingsXmlHandler";
	
	/**
	 * Set by parseRootDict and shared with every parsed button; stays null if the stream has no
	 * dict, and then nothing is saved.
	 */
	private IssueSettings issueSettings;
	/**
	 * Empty until a toolbar_buttons array is parsed, then replaced by that array's kept buttons;
	 * an empty list makes the transaction insert nothing.
	 */
	private List<ToolbarButton> toolbarButtons = new ArrayList<ToolbarButton>();

	public IssueSettingsXmlHandler(Context context) {
		super(context);
	}

	@Override
	protected void parseInternal(InputStream is) throws XmlPullParserException, IOException {

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(is, null);

		long totalTicks = System.currentTimeMillis();

		int event = -1;
		// parseRootDict consumes the whole root dict including its end tag, so nested dicts never
		// reach this loop; only a further top-level dict would, and it would replace
		// issueSettings.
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

		if (issueSettings != null) {
			try {
				final IssueSettingsDao issueSettingsDao = dbHelper.getIssueSettingsDao();
				final ToolbarButtonDao toolbarButtonDao = dbHelper.getToolbarButtonDao();

				long ticks = System.currentTimeMillis();
				// The settings row is created first and outside the transaction because every
				// button refers to it; a failure while inserting buttons leaves this row in place.
				issueSettingsDao.create(issueSettings);
				Log.d(TAG, "issue settings saved: " + (System.currentTimeMillis() - ticks) + "ms");
				
				ticks = System.currentTimeMillis();
				transactionManager.callInTransaction(new Callable<Object>() {
					@Override
					public Object call() throws Exception {
						for (ToolbarButton b : toolbarButtons) {
							toolbarButtonDao.create(b);
						}

						return null;
					}
				});
				Log.d(TAG, "toolbar buttons saved: " + (System.currentTimeMillis() - ticks) + "ms");

			} catch (SQLException e) {
				// The exception is only logged, so the caller sees a normal return even when
				// nothing, or only the settings row, was saved.
				Log.e(TAG, "Error saving issue settings data: " + e.getMessage(), e);
			}
		}

		Log.d(TAG, "parse and save OVERALL (settings): " + (System.currentTimeMillis() - totalTicks) + "ms");

	}

	private void parseRootDict(XmlPullParser parser) throws XmlPullParserException, IOException  {
		issueSettings = new IssueSettings();
		
		// currentDepth is the depth of this dict's start tag, and its matching end tag reports the
		// same depth, so the first END_TAG at or above it ends the loop; END_DOCUMENT stops it on
		// truncated input.
		final int currentDepth = parser.getDepth();
		String lastKey = null;
		String name = null;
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
				// Values are routed by the last key text, since plist values follow their key;
				// e.g. <key>toolbar_buttons</key><array> goes to parseToolbarButtons.
				if ("dict".equals(name) && "overlay_settings".equals(lastKey)) {
					parseOverlaySettingsDict(parser);
				} else if ("array".equals(name) && "toolbar_buttons".equals(lastKey)) {
					toolbarButtons = parseToolbarButtons(parser);
				}
				break;
			case XmlPullParser.END_TAG:
				// Clearing name after any end tag makes whitespace text between elements fall
				// through, since only text directly inside a key element counts here.
				name = null;
				break;
			case XmlPullParser.TEXT:
				String text = parser.getText();
				if ("key" .equals(name)) {
					lastKey = text;
				}
				break;
			}
		}

	}

	private void parseOverlaySettingsDict(XmlPullParser parser) throws IOException, XmlPullParserException {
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
				} else if ("string" .equals(name)) {
					if ("deeplink_prefix" .equals(lastKey)) {
						issueSettings.deeplinkPrefix = text;
					} else if ("deeplink_suffix" .equals(lastKey)) {
						issueSettings.deeplinkSuffix = text;
					} else if ("overlay_border_color" .equals(lastKey)) {
						issueSettings.borderColor = text;
					} else if ("overlay_fill_color" .equals(lastKey)) {
						issueSettings.fillColor = text;
					}
				}
				break;
			}
		}
	}

	private List<ToolbarButton> parseToolbarButtons(XmlPullParser parser) throws IOException, XmlPullParserException {
		List<ToolbarButton> toolbarButtons = new ArrayList<ToolbarButton>();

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
						final ToolbarButton toolbarButton = parseToolbarButton(parser);
						// Every button, kept or not, is linked to the settings object created at
						// the start of parseRootDict.
						toolbarButton.setIssueSettings(issueSettings);
						// A button whose type is still null after parsing, e.g. one with no type
						// key, is logged and left out, so it is never saved.
						if (toolbarButton.getType() != null) {
							toolbarButtons.add(toolbarButton);
						} else {
							Log.e(TAG, "Unsupported toolbarButton.type for button with title:" + toolbarButton.getTitle());
						}
					}
					break;
			}
		}

		Log.d(TAG, "Found Toolbar buttons: " + toolbarButtons.size());
		return toolbarButtons;
	}

	private ToolbarButton parseToolbarButton(XmlPullParser parser) throws IOException, XmlPullParserException {

		ToolbarButton toolbarButton = new ToolbarButton();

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
				} else if ("string" .equals(name)) {
					if ("type" .equals(lastKey)) {
						toolbarButton.setType(ToolbarButtonType.fromString(text));
					} else if ("title" .equals(lastKey)) {
						toolbarButton.setTitle(text);
					} else if ("url" .equals(lastKey)) {
						toolbarButton.setUrl(text);
					} else if ("imagename" .equals(lastKey)) {
						toolbarButton.setImageName(text);
					}
				}
				break;
			}
		}
		return toolbarButton;
	}

}
