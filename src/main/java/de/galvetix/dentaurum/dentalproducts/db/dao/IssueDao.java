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
   * @param extenalId ID
   * @return Issue
   * @throws SQLException db error
   */
  Issue findByExtenalId(String extenalId) throws SQLException;
}
