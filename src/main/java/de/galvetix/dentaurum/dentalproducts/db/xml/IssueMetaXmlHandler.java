/*
 * Reads an XML issue feed made of dict, key and string elements and reconciles the stored
 * IssueMeta rows with it. parseInternal walks the document and hands each top-level dict to
 * parseIssuesMetaList, which turns every nested dict into an IssueMeta through parseIssueMeta. It
 * then merges the stored rows with the parsed list inside one transaction using mergeStrategy,
 * which matches entries by external id, creates and deletes rows, and leaves matched rows
 * unchanged.
 */
package de.galvetix.dentaurum.dentalproducts.db.xml;

import android.content.Context;
import android.util.Log;

import by.alretia.android.common.merge.Merge;
import by.alretia.android.common.merge.MergeStrategy;
import by.alretia.android.common.xml.DatabaseXmlHandler;

import de.galvetix.dentaurum.dentalproducts.db.DatabaseHelper;
import de.galvetix.dentaurum.dentalproducts.db.dao.IssueMetaDao;
import de.galvetix.dentaurum.dentalproducts.db.entity.IssueMeta;
import de.galvetix.dentaurum.dentalproducts.db.entity.IssueState;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class IssueMetaXmlHandler extends DatabaseXmlHandler<DatabaseHelper> {

    private static final String TAG = "IssueMetaHandler";

    /**
     * Parses timestamps with a numeric zone offset after the seconds, such as +0100.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    public IssueMetaXmlHandler(Context context) {
        super(context);
    }

    @Override
    public void parseInternal(InputStream inputStream) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        // A null encoding lets the parser detect it from the stream.
        parser.setInput(inputStream, null);

        // Collects entries from every top-level dict; parseIssuesMetaList consumes nested dicts,
        // so this loop only sees dicts outside one already parsed.
        final List<IssueMeta> issueMetaList = new ArrayList<IssueMeta>();
        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if ("dict".equals(name)) {
                        issueMetaList.addAll(parseIssuesMetaList(parser));
                    }
                    break;
                default:
                    break;
            }
        }

        // XML errors above reach the caller, but failures while reading or merging stored rows are
        // only logged. add and remove log their own SQL errors, so one failed row does not stop
        // the merge.
        try {
            final IssueMetaDao issueMetaDao = getDatabaseHelper().getIssueMetaDao();
            // Stored rows are read before the transaction, and the merge compares them in memory
            // with the parsed list.
            final List<IssueMeta> oldIssueMetaList = issueMetaDao.queryForAll();
            getTransactionManager().callInTransaction(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    Merge.merge(oldIssueMetaList, issueMetaList, mergeStrategy);
                    return null;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error saving issue meta: " + e.getMessage(), e);
        }
    }

    /**
     * Called with the parser on a dict start tag and returns one IssueMeta per child dict. The
     * depth check stops at that dict's own end tag: entered at depth 2, inner end tags occur at
     * depth 3 or more and are passed over, and the end tag at depth 2 ends the loop.
     */
    private List<IssueMeta> parseIssuesMetaList(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = parser.getDepth();

        List<IssueMeta> resultList = new ArrayList<IssueMeta>();
        while (true) {
            int eventType = parser.next();
            if ((eventType == XmlPullParser.END_TAG && parser.getDepth() <= depth) || eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if ("dict".equals(name)) {
                        IssueMeta issueMeta = parseIssueMeta(parser);
                        // Every parsed entry starts as not downloaded; the strategy's update
                        // ignores new values, so this state is only written for new rows.
                        issueMeta.setState(IssueState.IS_NONE);
                        resultList.add(issueMeta);
                    }
                    break;
                default:
                    break;
            }
        }

        return resultList;
    }

    /**
     * Called on a dict start tag; pairs each key element's text with the text of the following
     * string element. latestTag is cleared on each end tag, so whitespace between elements is
     * never read as a value, and values in other element types or under unknown keys are skipped.
     */
    private IssueMeta parseIssueMeta(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        String latestTag = null;
        String latestKey = null;

        IssueMeta issueMeta = new IssueMeta();

        while (true) {
            int eventType = parser.next();
            if ((eventType == XmlPullParser.END_TAG && parser.getDepth() <= depth) || eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    latestTag = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    latestTag = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if ("key".equals(latestTag)) {
                        latestKey = text;
                    } else if ("string".equals(latestTag)) {
                        if ("full_zip_url".equals(latestKey)) {
                            issueMeta.setFullZipUrl(text);
                        } else if ("cover_thumbnail_url".equals(latestKey)) {
                            issueMeta.setCoverThumbnailUrl(text);
                        } else if ("preview_zip_url".equals(latestKey)) {
                            issueMeta.setPreviewZipUrl(text);
                        } else if ("id".equals(latestKey)) {
                            issueMeta.setExternalId(text);
                        } else if ("issue_version".equals(latestKey)) {
                            issueMeta.setIssueVersion(text);
                        } else if ("date_of_publication".equals(latestKey)) {
                            // An unparsable date is logged and left null, and the rest of the
                            // entry is still read.
                            try {
                                issueMeta.setDateOfPublication(dateFormat.parse(text));
                            } catch (ParseException e) {
                                Log.e(TAG, "Error parse String to Date, IssueMeta.date_Of_Publication: " + e.getMessage(), e);
                            }
                        } else if ("short_description".equals(latestKey)) {
                            issueMeta.setShortDescription(text);
                        } else if ("title".equals(latestKey)) {
                            issueMeta.setTitle(text);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        return issueMeta;
    }

    /**
     * Callbacks passed to Merge.merge inside the transaction in parseInternal.
     */
    MergeStrategy<IssueMeta, IssueMeta> mergeStrategy = new MergeStrategy<IssueMeta, IssueMeta>() {
        // Leaves the stored row as it is, so changed feed values for a known id, such as a new
        // title or URL, are not written.
        @Override
        public void update(IssueMeta oldObject, IssueMeta newObject) {
        }

        @Override
        public void remove(IssueMeta oldObject) {
            // Deletes by the stored row's generated id.
            try {
                getDatabaseHelper().getIssueMetaDao().delete(oldObject);
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        // Two entries are the same issue when their external ids are equal; database ids play no
        // part.
        @Override
        public boolean equalsById(IssueMeta oldObject, IssueMeta newObject) {
            return oldObject.getExternalId().equals(newObject.getExternalId());
        }

        @Override
        public void add(IssueMeta newObject) {
            // Inserts the parsed entry, and ORMLite writes the generated id back into newObject.
            try {
                getDatabaseHelper().getIssueMetaDao().create(newObject);
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    };

}
