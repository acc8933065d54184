/*
 * Shows an issue's table of contents as an expandable list and reports the page of a tapped entry
 * to the hosting activity. onCreate loads the root entries through the DAO, and onCreateView hands
 * them to TableOfContentsAdapter, so the list must be loaded before the view is built. The adapter
 * shows each root entry as a group row and its subsections as child rows. A child that has
 * subsections of its own becomes a nested ExpandableListView with a fresh adapter, so deeper
 * levels are drawn the same way. Each list collapses its previously expanded group when another
 * group opens; the root list's index lives in the fragment and survives state saves.
 */
package de.galvetix.dentaurum.dentalproducts.ui.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.j256.ormlite.dao.ForeignCollection;

import de.galvetix.dentaurum.dentalproducts.db.DatabaseHelper;
import de.galvetix.dentaurum.dentalproducts.db.dao.TableOfContentsEntryDao;
import de.galvetix.dentaurum.dentalproducts.db.entity.Issue;
import de.galvetix.dentaurum.dentalproducts.db.entity.TableOfContentsEntry;
import de.galvetix.dentaurum.dentalproducts.helper.OnPdfPageSelectedListener;
import de.galvetix.dentaurum.dentalproducts.kiosk.Constants;
import de.galvetix.dentaurum.dentalproducts.pdf.CatalogUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class TableOfContentsFragment extends OrmLiteFragment<DatabaseHelper> {
    private static final String TAG = "TableOfContentsFragment";
    /**
     * Bundle key under which the root list's expanded group index is saved and restored.
     */
    private static final String LAST_EXPANDED_GROUP_ID = "lastExpandedGroupId";

    /**
     * Top-level entries of the issue, filled in onCreate and shared with the root adapter.
     */
    List<TableOfContentsEntry> tocList;
    private ExpandableListView elvTableOfContents;
    /**
     * Root list's last expanded group, written by the adapter; it starts at 0, so the first
     * expansion collapses group 0, which has no effect when that group is closed.
     */
    private int lastExpandedGroupId;

    /**
     * Set in onAttach; every row's click handler calls it with the entry's page number.
     */
    OnPdfPageSelectedListener onPageSelectedListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement OnPdfPageSelectedListener, otherwise this cast throws
        // ClassCastException.
        onPageSelectedListener = (OnPdfPageSelectedListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with the Issue serialized in its arguments under
        // Constants.Extras.ISSUE.
        Issue issue = (Issue) getArguments().getSerializable(
                Constants.Extras.ISSUE);

        try {
            TableOfContentsEntryDao tocEntryDao = this.getHelper()
                    .getTableOfContentsEntryDao();

            // findRoots yields only the top-level entries; deeper levels are read later through
            // each entry's subsections. A SQLException is only logged.
            this.tocList = tocEntryDao.findRoots(issue);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Restores the root list's expanded group index after recreation; a fresh start keeps 0.
        if (savedInstanceState != null)
            lastExpandedGroupId = savedInstanceState
                    .getInt(LAST_EXPANDED_GROUP_ID);

        View view = inflater.inflate(R.layout.fragment_table_of_contents,
                container, false);

        elvTableOfContents = (ExpandableListView) view
                .findViewById(R.id.elvContent);

        // The fragment is passed along so that nested adapters can reach the page listener and
        // tell the root list apart from nested ones.
        elvTableOfContents.setAdapter(new TableOfContentsAdapter(this,
                getActivity(), elvTableOfContents, this.tocList));

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(LAST_EXPANDED_GROUP_ID, lastExpandedGroupId);
    }

    /**
     * Caches a row's three child views and is stored as the row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    private static class GroupViewHolder {
        public TextView tvPageNumber;
        public TextView tvTitle;
        public ImageView btnExpand;
    }

    /**
     * Adapter for one level of entries; nested levels get their own instance created in
     * getChildView.
     */
    static class TableOfContentsAdapter extends BaseExpandableListAdapter {

        LayoutInflater inflater;

        List<TableOfContentsEntry> itemsList;
        ExpandableListView expListView;
        Activity activity;
        TableOfContentsFragment fragment;
        /**
         * Drawables cached per background image name for this adapter; with weak keys an entry can
         * disappear, and it is then loaded again from file.
         */
        private Map<String, Drawable> backgrounds = new WeakHashMap<String, Drawable>();
        /** A nested list's last expanded group; the root list keeps its own in the fragment. */
        private int lastExpandedGroupId;

        public TableOfContentsAdapter(TableOfContentsFragment fragment,
                Activity activity, ExpandableListView expListView,
                List<TableOfContentsEntry> itemsList) {
            this.expListView = expListView;
            this.itemsList = itemsList;
            this.activity = activity;
            this.fragment = fragment;

            inflater = LayoutInflater.from(this.activity);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Encodes the position as one number, e.g. group 2, child 5 gives 205; distinct values
            // hold only while a group has fewer than 100 children.
            return groupPosition * 100 + childPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return groupPosition * 100 + childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            // The foreign collection is copied into a list so the child can be picked by index, in
            // the collection's iteration order.
            ForeignCollection<TableOfContentsEntry> subEntries = this.itemsList
                    .get(groupPosition).getSubsection();
            List<TableOfContentsEntry> subList = new ArrayList<TableOfContentsEntry>(
                    subEntries.size());

            for (TableOfContentsEntry entry : subEntries) {
                subList.add(entry);
            }

            TableOfContentsEntry entry = subList.get(childPosition);

            // The same list is reused to hold the child's own subsections. This decides whether
            // the child is a plain row or a nested list of them.
            subEntries = entry.getSubsection();

            // The copy is cleared and refilled with the child's subsections, so subList then holds
            // the next level and becomes the nested adapter's data.
            subList.clear();
            for (TableOfContentsEntry subEntry : subEntries) {
                subList.add(subEntry);
            }

            View view;

            if (subList.isEmpty()) {
                // A recycled nested list cannot serve as a plain row, so a new row is inflated.
                view = constructView(entry,
                        convertView instanceof ExpandableListView ? null : convertView, -1, parent, true,
                        false);
            } else {
                // entries with their own subsections are shown as a nested list
                ExpandableListView epView;
                if (convertView != null
                        && convertView instanceof ExpandableListView) {
                    // A recycled nested list is reused, and the new adapter below replaces its
                    // contents.
                    view = epView = (ExpandableListView) convertView;
                } else {
                    view = epView = (ExpandableListView) inflater.inflate(
                            R.layout.comp_table_of_contents, parent, false);

                }

                // A new adapter is created on every call and takes the subList built in this call,
                // so each nested list keeps its own list of entries.
                epView.setAdapter(new TableOfContentsAdapter(fragment,
                        activity, epView, subList));
            }

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Must match the subsection count that getChildView indexes into.
            return this.itemsList.get(groupPosition).getSubsection().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this.itemsList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this.itemsList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group ids are positions, which hasStableIds declares stable.
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            TableOfContentsEntry tocItem = this.itemsList.get(groupPosition);

            // The real group position is passed so that the expand button's state and click refer
            // to this group.
            return constructView(tocItem, convertView, groupPosition, parent,
                    false, isExpanded);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children are not selectable; taps are handled by the click listeners set in
            // constructView.
            return false;
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            // Collapses the previously open group of this list first, so at most one group is
            // open. Re-expanding the same group collapses nothing.
            boolean root = expListView == fragment.elvTableOfContents;
            // Picks the state holder: the fragment's field for the root list, this adapter's own
            // field for a nested list.
            int lastExpandedGroupId = root ? fragment.lastExpandedGroupId : this.lastExpandedGroupId;
            if (lastExpandedGroupId != groupPosition) {
                expListView.collapseGroup(lastExpandedGroupId);
            }
            super.onGroupExpanded(groupPosition);
            // Updated after the collapse so the next expansion knows which group to close. The
            // root list's value is saved in onSaveInstanceState.
            if (root) {
                fragment.lastExpandedGroupId = groupPosition;
            } else {
                this.lastExpandedGroupId = groupPosition;
            }
        }

        /**
         * Fills a row, inflating a new one only when no view is given to recycle. Child rows pass
         * -1 as groupPosition and true for isChild.
         */
        private View constructView(final TableOfContentsEntry entry,
                View view, final int groupPosition, ViewGroup parent,
                boolean isChild, boolean isExpanded) {
            if (view == null) {
                view = inflater.inflate(
                        R.layout.list_item_table_of_contents, parent,
                        false);

                final GroupViewHolder groupViewHolder = new GroupViewHolder();
                groupViewHolder.tvPageNumber = (TextView) view
                        .findViewById(R.id.page_number_text);
                groupViewHolder.tvTitle = (TextView) view
                        .findViewById(R.id.page_title_text);

                groupViewHolder.btnExpand = (ImageView) view
                        .findViewById(R.id.expand_button);

                view.setTag(groupViewHolder);
            }

            final GroupViewHolder groupViewHolder = (GroupViewHolder) view
                    .getTag();

            groupViewHolder.tvTitle.setText(entry.title);

            // Only child rows are indented by 20 and get the page label, which shows pageNumber +
            // 1, e.g. stored 0 appears as page 1.
            if (isChild) {
                RelativeLayout.LayoutParams tvTitleLayoutParams = (RelativeLayout.LayoutParams) groupViewHolder.tvTitle
                        .getLayoutParams();
                tvTitleLayoutParams.setMargins(20, 0, 0, 0);
                groupViewHolder.tvTitle.setLayoutParams(tvTitleLayoutParams);

                groupViewHolder.tvPageNumber
                        .setText(this.activity
                                .getString(
                                        R.string.label_table_of_contents_page_number,
                                        entry.pageNumber + 1));
            }

            Drawable bg = backgrounds.get(entry.backgroundImage);

            if (bg == null) {
                // The background is loaded from the catalog's resource file once per image name
                // and then served from the cache.
                File backgroundFile = CatalogUtil.getResourceFile(entry.backgroundImage);

                bg = Drawable.createFromPath(backgroundFile.getAbsolutePath());

                backgrounds.put(entry.backgroundImage, bg);
            }

            view.setBackgroundDrawable(bg);

            // The expand button is shown only when the entry has subsections; INVISIBLE keeps its
            // space, so titles stay aligned.
            if (entry.getSubsection().isEmpty()) {
                groupViewHolder.btnExpand.setVisibility(View.INVISIBLE);
            } else {
                groupViewHolder.btnExpand.setVisibility(View.VISIBLE);
                // From API 11 the arrow is rotated 90 degrees while expanded; older versions swap
                // in a drawable chosen by isExpanded.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    groupViewHolder.btnExpand.setRotation(this.expListView
                            .isGroupExpanded(groupPosition) ? 90 : 0);
                } else {
                    Drawable drawable = this.activity
                            .getResources()
                            .getDrawable(
                                    isExpanded ? R.drawable.btn_toc_collapsed
                                            : R.drawable.btn_toc_expanded);

                    groupViewHolder.btnExpand.setImageDrawable(drawable);
                }
                groupViewHolder.btnExpand
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Toggles this group in the list that owns the row; an expansion
                                // passes through onGroupExpanded, which closes the previous group.
                                if (expListView.isGroupExpanded(groupPosition)) {
                                    expListView.collapseGroup(groupPosition);
                                } else {
                                    expListView.expandGroup(groupPosition);
                                }
                            }
                        });

            }
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Sends the stored pageNumber unchanged, one lower than the number shown in
                    // the label.
                    fragment.onPageSelectedListener.onPageSelected(entry.pageNumber);
                }
            });

            return view;
        }
    }
}
