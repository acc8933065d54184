/*
 * Opens the app's SQLite file through ORMLite and creates the seven entity tables when the file is
 * new. When the stored version is lower than DATABASE_VERSION, it drops and rebuilds every table
 * instead of migrating them. Callers reach the data through the DAO getters. Each getter builds
 * its DAO from this helper's connection source on first use and keeps it, so later calls on the
 * same helper share one DAO object.
 */
package de.galvetix.dentaurum.dentalproducts.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import de.galvetix.dentaurum.dentalproducts.db.dao.IssueDao;
import de.galvetix.dentaurum.dentalproducts.db.dao.IssueDaoImpl;
import de.galvetix.dentaurum.dentalproducts.db.dao.IssueMetaDao;
import de.galvetix.dentaurum.dentalproducts.db.dao.IssueMetaDaoImpl;
import de.galvetix.dentaurum.dentalproducts.db.dao.IssueSettingsDao;
import de.galvetix.dentaurum.dentalproducts.db.dao.IssueSettingsDaoImpl;
import de.galvetix.dentaurum.dentalproducts.db.dao.OverlayDao;
import de.galvetix.dentaurum.dentalproducts.db.dao.OverlayDaoImpl;
import de.galvetix.dentaurum.dentalproducts.db.dao.PageDao;
import de.galvetix.dentaurum.dentalproducts.db.dao.PageDaoImpl;
import de.galvetix.dentaurum.dentalproducts.db.dao.TableOfContentsEntryDao;
import de.galvetix.dentaurum.dentalproducts.db.dao.TableOfContentsEntryDaoImpl;
import de.galvetix.dentaurum.dentalproducts.db.dao.ToolbarButtonDao;
import de.galvetix.dentaurum.dentalproducts.db.dao.ToolbarButtonDaoImpl;
import de.galvetix.dentaurum.dentalproducts.db.entity.Issue;
import de.galvetix.dentaurum.dentalproducts.db.entity.IssueMeta;
import de.galvetix.dentaurum.dentalproducts.db.entity.IssueSettings;
import de.galvetix.dentaurum.dentalproducts.db.entity.Overlay;
import de.galvetix.dentaurum.dentalproducts.db.entity.Page;
import de.galvetix.dentaurum.dentalproducts.db.entity.TableOfContentsEntry;
import de.galvetix.dentaurum.dentalproducts.db.entity.ToolbarButton;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * ORMLite Helper, der die Tabellen anlegt und die DAOs bereitstellt.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper implements Serializable {

  /**
   * Log tag, the plain class name "DatabaseHelper".
   */
  private static final String TAG = DatabaseHelper.class.getSimpleName();

  /**
   * Der Name der Datenbank.
   */
  private static final String DATABASE_NAME = "dentaurum-android.db";

  /**
   * Version der Datenbank.
   */
  private static final int DATABASE_VERSION = 1;

  // Datenklassen
  private IssueMetaDao issueMetaDao = null;
  private IssueSettingsDao issueSettingsDao = null;
  private ToolbarButtonDao toolbarButtonDao = null;
  private IssueDao issueDao = null;
  private PageDao pageDao = null;
  private OverlayDao overlayDao = null;
  private TableOfContentsEntryDao tableOfContentsEntryDao = null;

  /**
   * Create.
   * 
   * @param context Context der Anwendung
   */
  public DatabaseHelper(Context context) {
    // The platform compares this version with the one stored in the file; raising it makes the
    // next open call onUpgrade, which deletes every row. The null argument selects the default
    // cursor factory.
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db, ConnectionSource connSource) {
    // Tables are created in this fixed order. The first SQLException stops the block, so the
    // tables after it are not created, and the exception is not rethrown to the caller.
    try {
      TableUtils.createTable(connectionSource, IssueSettings.class);
      TableUtils.createTable(connectionSource, Issue.class);
      TableUtils.createTable(connectionSource, Page.class);
      TableUtils.createTable(connectionSource, Overlay.class);
      TableUtils.createTable(connectionSource, TableOfContentsEntry.class);
      TableUtils.createTable(connectionSource, ToolbarButton.class);
      TableUtils.createTable(connSource, IssueMeta.class);

    } catch (SQLException e) {
      // The failure is only logged, so opening the database carries on with whichever tables were
      // created before the error.
      Log.e(TAG, e.getMessage(), e);
    }
  }

  /**
   * All tables are dropped here and created again by onCreate, so their rows are lost. Any
   * SQLException is logged and skips the remaining statements in the block.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, ConnectionSource connSource, int oldVersion, int newVersion) {
    // The two versions are logged but not used below, so every upgrade, from any version to any
    // version, does the same full rebuild.
    Log.i(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);
    try {
      Log.i(TAG, "Recreating tables");

      // The true argument tells ORMLite to ignore errors while dropping, so a table that does not
      // exist yet does not stop the remaining drops.
      TableUtils.dropTable(connectionSource, IssueSettings.class, true);
      TableUtils.dropTable(connectionSource, Issue.class, true);
      TableUtils.dropTable(connectionSource, Page.class, true);
      TableUtils.dropTable(connectionSource, Overlay.class, true);
      TableUtils.dropTable(connectionSource, TableOfContentsEntry.class, true);
      TableUtils.dropTable(connectionSource, ToolbarButton.class, true);
      TableUtils.dropTable(connSource, IssueMeta.class, true);
    } catch (SQLException e) {
      Log.e(TAG, e.getMessage(), e);
    }

    // Runs whether or not the block above failed, so the dropped tables are created again.
    onCreate(db, connSource);
  }

  /**
   * @return IssueMetaDao
   */
  public IssueMetaDao getIssueMetaDao() throws SQLException {
    // The field stays null until the first call. If the constructor throws, the field is still
    // null and the next call tries again. Calls on different helper instances get separate DAOs.
    // The other getters below follow the same pattern.
    if (issueMetaDao == null) {
      issueMetaDao = new IssueMetaDaoImpl(getConnectionSource());
    }
    return issueMetaDao;
  }

  /**
   * @return IssueSettingsDao
   */
  public IssueSettingsDao getIssueSettingsDao() throws SQLException {
    if (issueSettingsDao == null) {
      issueSettingsDao = new IssueSettingsDaoImpl(getConnectionSource());
    }
    return issueSettingsDao;
  }

  /**
   * @return ToolbarButtonDao
   */
  public ToolbarButtonDao getToolbarButtonDao() throws SQLException {
    if (toolbarButtonDao == null) {
      toolbarButtonDao = new ToolbarButtonDaoImpl(getConnectionSource());
    }
    return toolbarButtonDao;
  }

  /**
   * @return IssueDao
   */
  public IssueDao getIssueDao() throws SQLException {
    if (issueDao == null) {
      issueDao = new IssueDaoImpl(getConnectionSource());
    }
    return issueDao;
  }

  /**
   * @return PageDao
   */
  public PageDao getPageDao() throws SQLException {
    if (pageDao == null) {
      pageDao = new PageDaoImpl(getConnectionSource());
    }
    return pageDao;
  }

  /**
   * @return OverlayDao
   */
  public OverlayDao getOverlayDao() throws SQLException {
    if (overlayDao == null) {
      overlayDao = new OverlayDaoImpl(getConnectionSource());
    }
    return overlayDao;
  }

  /**
   * @return TableOfContentsEntryDao
   */
  public TableOfContentsEntryDao getTableOfContentsEntryDao() throws SQLException {
    if (tableOfContentsEntryDao == null) {
      tableOfContentsEntryDao = new TableOfContentsEntryDaoImpl(getConnectionSource());
    }
    return tableOfContentsEntryDao;
  }
}
