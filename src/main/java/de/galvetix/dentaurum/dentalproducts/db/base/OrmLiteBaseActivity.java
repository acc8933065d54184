/*
 * Ties a database helper's lifetime to the activity. onCreate gets the helper from
 * OpenHelperManager, using a class found by reflection on the subclass's generic superclass, and
 * onDestroy releases it.
 */
package de.galvetix.dentaurum.dentalproducts.db.base;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.lang.reflect.ParameterizedType;

/**
 * Sherlock fragment activity that holds an ORMLite helper of type H from onCreate to onDestroy.
 * H is read from the type argument given to this class, so a subclass (or one of its ancestors)
 * must extend it with a concrete helper class.
 */
public abstract class OrmLiteBaseActivity<H extends OrmLiteSqliteOpenHelper> extends SherlockFragmentActivity {

    private H helper;

    /**
     * @return the helper; available from onCreate until onDestroy
     */
    public H getHelper() {
        return helper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Acquired first, so subclasses can use it right after super.onCreate.
        helper = OpenHelperManager.getHelper(this, OrmLiteBaseActivity.<H>helperClass(getClass(),
                OrmLiteBaseActivity.class));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each getHelper is paired with one releaseHelper, since OpenHelperManager counts these
        // references.
        OpenHelperManager.releaseHelper();
        // Cleared, so getHelper returns null after destroy.
        helper = null;
    }

    /**
     * Walks up from a runtime class (which may be a generated subclass) to the type argument that
     * the class directly extending base gives it. OrmLiteFragment uses it too.
     */
    @SuppressWarnings("unchecked")
    public static <H> Class<H> helperClass(Class<?> runtimeClass, Class<?> base) {
        Class<?> subclass = runtimeClass;
        // Example: for Catalog extends OrmLiteBaseActivity<DbHelper>, seen through a runtime
        // subclass of Catalog, the loop stops at Catalog, whose generic superclass yields
        // DbHelper.
        while (subclass.getSuperclass() != base) {
            subclass = subclass.getSuperclass();
        }
        ParameterizedType type = (ParameterizedType) subclass.getGenericSuperclass();
        // Index 0 is H, the only type parameter of either base class.
        return (Class<H>) type.getActualTypeArguments()[0];
    }
}
