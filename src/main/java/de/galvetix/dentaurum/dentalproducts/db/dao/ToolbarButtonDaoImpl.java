/*
 * Binds ToolbarButton to ORMLite's generic DAO, so its rows can be created, read, updated and
 * deleted by Integer id; no queries of its own are added.
 */
package de.galvetix.dentaurum.dentalproducts.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import de.galvetix.dentaurum.dentalproducts.db.entity.ToolbarButton;

import java.sql.SQLException;

/**
 * Dao for {@link ToolbarButton}.
 */
public class ToolbarButtonDaoImpl extends BaseDaoImpl<ToolbarButton, Integer>
    implements ToolbarButtonDao {

  public ToolbarButtonDaoImpl(ConnectionSource connectionSource) throws SQLException {
    super(connectionSource, ToolbarButton.class);
  }

}
