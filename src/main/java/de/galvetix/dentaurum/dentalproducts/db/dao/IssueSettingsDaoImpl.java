/*
 * Binds IssueSettings to ORMLite's generic DAO, so its rows can be created, read, updated and
 * deleted by Integer id; no queries of its own are added.
 */
package de.galvetix.dentaurum.dentalproducts.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import de.galvetix.dentaurum.dentalproducts.db.entity.IssueSettings;

import java.sql.SQLException;

/**
 * Dao for {@link IssueSettings}.
 */
public class IssueSettingsDaoImpl extends BaseDaoImpl<IssueSettings, Integer>
    implements IssueSettingsDao {

  public IssueSettingsDaoImpl(ConnectionSource connectionSource) throws SQLException {
    super(connectionSource, IssueSettings.class);
  }

}
