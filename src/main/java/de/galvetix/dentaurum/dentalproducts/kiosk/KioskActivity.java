/*
 * Shows the catalog issues stored in the local database as a list and lets the user download,
 * cancel or open each one. onCreate loads IssueMeta rows through the DAO, or reuses a list handed
 * over from a previous instance, and the adapter draws each row according to its IssueState.
 * onResume starts and binds WorkerService; once connected, the activity becomes the service's
 * callback and queues a contents update task. Download taps queue per-issue tasks whose progress
 * arrives in taskProgressUpdated and whose end arrives in taskCompleted, which reloads the list
 * after the contents update. onPause unbinds and detaches the callback.
 */
package de.galvetix.dentaurum.dentalproducts.kiosk;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import by.alretia.android.common.worker.ComplexTask;
import by.alretia.android.common.worker.ProgressTracker;
import by.alretia.android.common.worker.TaskResult;
import by.alretia.android.common.worker.WorkerCallback;
import by.alretia.android.common.worker.WorkerService;

import com.actionbarsherlock.R;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.galvetix.dentaurum.dentalproducts.InfoActivity;
import de.galvetix.dentaurum.dentalproducts.TaskFactory;
import de.galvetix.dentaurum.dentalproducts.catalog.BrowseCatalogActivity;
import de.galvetix.dentaurum.dentalproducts.db.Configuration;
import de.galvetix.dentaurum.dentalproducts.db.DatabaseHelper;
import de.galvetix.dentaurum.dentalproducts.db.base.OrmLiteBaseActivity;
import de.galvetix.dentaurum.dentalproducts.db.dao.IssueMetaDao;
import de.galvetix.dentaurum.dentalproducts.db.entity.IssueMeta;
import de.galvetix.dentaurum.dentalproducts.db.entity.IssueState;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class KioskActivity extends OrmLiteBaseActivity<DatabaseHelper> implements WorkerCallback {
    public enum DownloadType {
        ISSUE_META,
        ZIP,
    }

    private static String TAG = KioskActivity.class.getSimpleName();

    /**
     * Static, so every instance shares one Handler; here it is only cleared when the service
     * disconnects.
     */
    private static final Handler handler = new Handler();

    /**
     * Day.month.four-digit-year pattern for the publication date shown in each row.
     */
    private static final String DATE_FORMAT = "dd.MM.yyyy";
    private IssueMetaDao issueDao;
    /**
     * The adapter reads this list directly, so it is changed in place and followed by a notify
     * call, as taskCompleted does.
     */
    private List<IssueMeta> itemsList;
    private ListView lvItemsList;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    private WorkerService workerService;
    /**
     * Holds the result of bindService and decides whether onPause calls unbindService.
     */
    private boolean serviceBound;

    /**
     * Carries the issue list across a configuration change; it is read back through
     * getLastNonConfigurationInstance.
     */
    private static class State {
        public List<IssueMeta> issueMetaList = new ArrayList<IssueMeta>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // When a previous instance handed over a State, its list is reused and the database is not
        // queried.
        State restoredState = (State) getLastNonConfigurationInstance();
        if (restoredState == null) {
            try {
                issueDao = getHelper().getIssueMetaDao();
                itemsList = new ArrayList<IssueMeta>(issueDao.queryForAll());
            } catch (SQLException e) {
                // A failed query is only logged.
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            itemsList = restoredState.issueMetaList;
        }

        lvItemsList = (ListView) findViewById(R.id.lvItemsList);
        lvItemsList.setAdapter(issueMetaAdapter);
    }

    @Override
    protected void onResume() {
        Intent intent = new Intent(KioskActivity.this, WorkerService.class);

        // The service is started, not only bound, so it keeps running queued tasks after onPause
        // unbinds.
        boolean serviceStarted = startService(intent) != null;

        if (!serviceStarted) {
            Toast.makeText(this, "service not started", Toast.LENGTH_SHORT).show();
        }

        // Flags 0 leave out BIND_AUTO_CREATE, so binding alone would not create the service; it
        // relies on the startService call above.
        serviceBound = bindService(intent, serviceConnection, 0);
        if (!serviceBound) {
            Toast.makeText(this, "service not bound", Toast.LENGTH_SHORT).show();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Unbound whenever bindService succeeded, connected or not. The service drops this
        // activity as its callback; onServiceConnected sets it again after onResume.
        if (serviceBound) {
            unbindService(serviceConnection);
        }
        if (workerService != null) {
            workerService.setWorkerCallback(null);
        }
        super.onPause();
    }

    // Implementation of BaseAdapter
    BaseAdapter issueMetaAdapter = new BaseAdapter() {

        @Override
        public long getItemId(int position) {
            // Item ids are the database ids of the IssueMeta rows.
            return itemsList.get(position).getId();
        }

        @Override
        public Object getItem(int position) {
            return itemsList.get(position);
        }

        @Override
        public int getCount() {
            return itemsList.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A row is inflated and its child views cached in a ViewHolder only when no recycled
            // row is given; a recycled row reuses the holder stored in its tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.ivItemImage = (ImageView) convertView.findViewById(R.id.ivItemImage);
                holder.tvItemTextHeader = (TextView) convertView.findViewById(R.id.tvItemTextHeader);
                holder.tvItemTextPublishedDate = (TextView) convertView.findViewById(R.id.tvItemTextPublishedDate);
                holder.tvItemText = (TextView) convertView.findViewById(R.id.tvItemText);
                holder.btnDownloadCatalog = (Button) convertView.findViewById(R.id.btnDownloadCatalog);
                holder.llDownloadState = (LinearLayout) convertView.findViewById(R.id.llDownloadLayout);
                holder.btnCancelButton = (Button) convertView.findViewById(R.id.btnCancel);
                holder.tvProgress = (TextView) convertView.findViewById(R.id.tvProgressBarLoadText);
                holder.btnDownloadCatalogLayout = (FrameLayout) convertView.findViewById(R.id.btnDownloadCatalogLayout);
                convertView.setTag(holder);
            }

            final ViewHolder holder = (ViewHolder) convertView.getTag();

            IssueMeta issueMetaItem = (IssueMeta) getItem(position);

            // The cover is fetched and cached asynchronously by the ImageLoader configured in the
            // Application.
            imageLoader.displayImage(issueMetaItem.getCoverThumbnailUrl(), holder.ivItemImage);

            holder.tvItemTextHeader.setText(issueMetaItem.getTitle());

            final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
            holder.tvItemTextPublishedDate.setText(String.format(getString(R.string.label_ac_main_date_of_publication), sdf.format(issueMetaItem.getDateOfPublication())));

            holder.tvItemText.setText(issueMetaItem.getShortDescription());

            // Position tag that onCancelDownload reads to find the issue.
            holder.btnCancelButton.setTag(position);

            // A recycled row may still show another issue's progress, so the progress area is
            // hidden first and shown again only for DOWNLOAD_IN_PROGRESS.
            holder.llDownloadState.setVisibility(View.GONE);

            // Tagged with the external id, the same id onCancelDownload passes to cancelTask, so
            // taskProgressUpdated can find this row's progress area with findViewWithTag.
            holder.llDownloadState.setTag(issueMetaItem.getExternalId());

            switch (issueMetaItem.getState()) {
                case IS_NONE:
                    // Restores the button area that a recycled in-progress row may have hidden.
                    if (!holder.btnDownloadCatalogLayout.isShown()) {
                        holder.btnDownloadCatalogLayout.setVisibility(View.VISIBLE);
                    }
                    // Integer position tag, cast back by downloadCatalogListener.
                    holder.btnDownloadCatalog.setTag(position);
                    holder.btnDownloadCatalog.setText(R.string.load_catalog);
                    holder.btnDownloadCatalog.setOnClickListener(downloadCatalogListener);
                    // Resets the progress text to 0.0 of 0.0, so a new download does not start
                    // with another row's figures.
                    holder.tvProgress.setText(getString(R.string.load_catalog_text, String.format("%.1f", 0.0), String.format("%.1f", 0.0)));
                    break;
                case IS_FULL:
                    if (!holder.btnDownloadCatalogLayout.isShown()) {
                        holder.btnDownloadCatalogLayout.setVisibility(View.VISIBLE);
                    }
                    // A String tag, cast back by showCatalogListener, unlike the Integer tag used
                    // in the IS_NONE case.
                    holder.btnDownloadCatalog.setTag(issueMetaItem.getExternalId());
                    holder.btnDownloadCatalog.setText(R.string.show_catalog);
                    holder.btnDownloadCatalog.setOnClickListener(showCatalogListener);

                    break;
                case DOWNLOAD_IN_PROGRESS:
                    holder.btnDownloadCatalogLayout.setVisibility(View.GONE);
                    holder.llDownloadState.setVisibility(View.VISIBLE);
                    break;
                // Any other state leaves the button area and its listener as the recycled view had
                // them.
                default:
                    break;

            }

            return convertView;
        }
    };

    private static class ViewHolder {
        public ImageView ivItemImage;
        public TextView tvItemTextHeader;
        public TextView tvItemTextPublishedDate;
        public TextView tvItemText;
        public Button btnDownloadCatalog;
        public LinearLayout llDownloadState;
        public Button btnCancelButton;
        public TextView tvProgress;
        public FrameLayout btnDownloadCatalogLayout;
    }

    public void onShowCatalog(View v) {
        // The tag is cast to Integer and sent as an int extra under the external-id key.
        int itemIssueId = (Integer) v.getTag();
        Intent intent = new Intent(KioskActivity.this, BrowseCatalogActivity.class);
        intent.putExtra(Constants.Extras.ISSUE_META_EXTERNAL_ID, itemIssueId);
        startActivity(intent);
    }

    View.OnClickListener downloadCatalogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Until the service is connected no task could be queued, so the tap is ignored.
            if (workerService == null) {
                return;
            }
            // The position comes from the tag that getView sets on IS_NONE rows.
            int position = (Integer) v.getTag();
            IssueMeta issueItem = itemsList.get(position);
            ComplexTask task = TaskFactory.createDownloadIssueTask(KioskActivity.this, issueItem);
            // The state is set and persisted before queuing, so the redraw below shows the
            // progress area; if the update fails, the error is only printed and the in-memory
            // state still changes.
            issueItem.setState(IssueState.DOWNLOAD_IN_PROGRESS);
            try {
                issueDao.update(issueItem);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Keeps the task's progress tracker on the in-memory item.
            issueItem.progressTracker = task.getProgressTracker();
            // Redraws the row into its progress layout before the task is queued and can report.
            issueMetaAdapter.notifyDataSetChanged();

            workerService.addTask(task);
        }
    };

    View.OnClickListener showCatalogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String itemIssueExternalId = (String) v.getTag();
            Intent intent = new Intent(KioskActivity.this, BrowseCatalogActivity.class);
            intent.putExtra(Constants.Extras.ISSUE_META_EXTERNAL_ID, itemIssueExternalId);
            startActivity(intent);
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            WorkerService.WorkerBinder binder = (WorkerService.WorkerBinder) service;
            workerService = binder.getService();
            workerService.setWorkerCallback(KioskActivity.this);
            // Runs on each connection, and so on each onResume, queuing a fresh contents update;
            // the indeterminate spinner stays on until taskCompleted sees that task.
            workerService.addTask(TaskFactory.createUpdateContentsTask(KioskActivity.this));
            setProgressBarIndeterminateVisibility(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection to the service is lost, not on unbindService; pending
            // handler messages and the callback are dropped, and workerService is nulled so the
            // click handlers stop using it.
            handler.removeCallbacksAndMessages(null);
            workerService.setWorkerCallback(null);
            workerService = null;
        }
    };

    @Override
    public void taskProgressUpdated(ProgressTracker progressTracker) {
        Object taskId = progressTracker.getTaskId();
        // findViewWithTag searches only the rows the ListView currently holds, so updates for
        // issues scrolled off screen are dropped until the row is drawn again.
        LinearLayout downloadLayout = (LinearLayout) lvItemsList.findViewWithTag(taskId);
        if (downloadLayout != null) {

            ProgressBar progressBar = (ProgressBar) downloadLayout.findViewById(R.id.pbItemProgressBar);
            TextView tvProgress = (TextView) downloadLayout.findViewById(R.id.tvProgressBarLoadText);

            // The first update switches the bar to determinate mode with a 0..100 range.
            if (progressBar.isIndeterminate()) {
                progressBar.setIndeterminate(false);
                progressBar.setMax(100);
            }

            // Overall progress is divided by the tracker's max-minus-min span, multiplied by 100
            // and truncated to an int.
            int percentage = (int) ((progressTracker.getProgress() / (progressTracker.getProgressMax() - progressTracker.getProgressMin())) * 100);
            progressBar.setProgress(percentage);

            // The first child tracker is read as byte counts; dividing twice by 1024 gives
            // megabytes, so 5242880 shows as "5.0" and 10485760 as "10.0".
            ProgressTracker childProgressTracker = progressTracker.getChildTracker(0);
            float progress = childProgressTracker.getProgress();
            float max = childProgressTracker.getProgressMax();
            tvProgress.setText(getString(R.string.load_catalog_text, String.format("%.1f", progress / 1024 / 1024), String.format("%.1f", max / 1024 / 1024)));

            if ((childProgressTracker != null) && (progress < max)) {
                // Written only while the child has not reached its max.
                Log.i(TAG, "Downloading " + (progress / 1024 / 1024) + " of " + (max / 1024 / 1024) + "MB");
            }

        }
    }

    @Override
    public void taskCompleted(TaskResult result) {
        String taskId = result.getTaskId();
        // The contents update task is identified by the contents plist URL; when it completes, the
        // list is replaced with a fresh database read and the spinner is hidden.
        if (taskId.equals(Configuration.getInstance().getContentsPlistUrl())) {
            // Cleared and refilled in place because the adapter keeps no copy of the list.
            itemsList.clear();
            try {
                itemsList.addAll(issueDao.queryForAll());
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            issueMetaAdapter.notifyDataSetChanged();
            setProgressBarIndeterminateVisibility(false);
        } else {
            // Any other task, such as an issue download, only forces every row to redraw from the
            // current item states.
            issueMetaAdapter.notifyDataSetInvalidated();
        }

    }

    /**
     * Asks for confirmation before cancelling; the view is the cancel button whose position tag
     * getView set.
     */
    public void onCancelDownload(final View view) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(KioskActivity.this);

        alertDialogBuilder.setMessage(R.string.cancel_confirmation);
        String yes = getString(R.string.yes);
        String no = getString(R.string.no);
        alertDialogBuilder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                int position = (Integer) view.getTag();
                IssueMeta issueItem = itemsList.get(position);
                String taskId = issueItem.getExternalId();

                // Without a connected service nothing is cancelled, but the issue is still reset
                // below.
                if (workerService != null) {
                    workerService.cancelTask(taskId);
                }

                // The state is reset to IS_NONE and persisted so the row shows the download button
                // again; a failed update is only printed.
                issueItem.setState(IssueState.IS_NONE);
                try {
                    issueDao.update(issueItem);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                issueMetaAdapter.notifyDataSetInvalidated();
            }
        });

        alertDialogBuilder.setNegativeButton(no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem mi = menu.add(R.string.menu_info);
        // Always shown in the action bar with the info icon; a tap opens InfoActivity.
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi.setIcon(R.drawable.ic_about);
        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onInfoClick();
                // Returning true marks the click as handled.
                return true;
            }
        });
        return true;
    }

    public void onInfoClick() {
        Intent intent = new Intent(this, InfoActivity.class);
        startActivity(intent);
    }

}
