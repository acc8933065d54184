/*
 * Fragment counterpart of the activity base class. onCreate gets a helper for the host activity,
 * with the class that helperClass reads from this fragment's subclass, and onDestroy releases it.
 */
package de.galvetix.dentaurum.dentalproducts.ui.fragment;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import de.galvetix.dentaurum.dentalproducts.db.base.OrmLiteBaseActivity;

/**
 * Sherlock fragment that holds an ORMLite helper of type H from onCreate to onDestroy.
 * H is read from the type argument given to this class, so a subclass (or one of its ancestors)
 * must extend it with a concrete helper class.
 */
public abstract class OrmLiteFragment<H extends OrmLiteSqliteOpenHelper> extends SherlockFragment {

    private H helper;

    /**
     * @return the helper; available from onCreate until onDestroy
     */
    public H getHelper() {
        return helper;
    }

    /**
     * getActivity must be non-null here, which holds once the fragment is attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Acquired first, so subclasses can use it right after super.onCreate.
        helper = OpenHelperManager.getHelper(getActivity(),
                OrmLiteBaseActivity.<H>helperClass(getClass(), OrmLiteFragment.class));
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the one reference taken in onCreate. The helper may stay open for other
        // holders.
        OpenHelperManager.releaseHelper();
        helper = null;
    }
}
