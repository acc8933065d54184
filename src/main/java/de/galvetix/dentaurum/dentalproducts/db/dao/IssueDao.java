package de.galvetix.dentaurum.dentalproducts.db.dao;

import com.j256.ormlite.dao.Dao;

import de.galvetix.dentaurum.dentalproducts.db.entity.Issue;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Dao for {@link Issue}.
 */
public interface IssueDao extends Dao<Issue, Integer>, Serializable {

  /**
   * @param externalId ID
   * @return Issue
   * @throws SQLException db error
   */
  Issue findByExternalId(String externalId) throws SQLException;
}
