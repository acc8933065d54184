package de.galvetix.dentaurum.dentalproducts.db.dao;

import com.j256.ormlite.dao.Dao;

import de.galvetix.dentaurum.dentalproducts.db.entity.IssueMeta;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

/**
 * Dao for {@link IssueMeta}.
 */
public interface IssueMetaDao extends Dao<IssueMeta, Integer>, Serializable {
  /**
   * @return number of issues
   * @throws SQLException -
   */
  int getCount() throws SQLException;

  /**
   * @param extId external issue id
   * @return IssueMeta
   * @throws SQLException db error
   */
  IssueMeta findByExtId(String extId) throws SQLException;

  /**
   * @param zipUrl zip Url
   * @return IssueMeta
   * @throws SQLException db error
   */
  IssueMeta findByZipUrl(String zipUrl) throws SQLException;

  /**
   * @return list
   * @throws SQLException db error
   */
  List<IssueMeta> getAllIssues() throws SQLException;
}
