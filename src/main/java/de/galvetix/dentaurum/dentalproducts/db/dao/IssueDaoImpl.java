/*
 * Adds a lookup of Issue rows by their externalId column on top of ORMLite's generic DAO
 * operations keyed by Integer id.
 */
package de.galvetix.dentaurum.dentalproducts.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import de.galvetix.dentaurum.dentalproducts.db.entity.Issue;

import java.sql.SQLException;

/**
 * Dao for {@link Issue}.
 */
public class IssueDaoImpl extends BaseDaoImpl<Issue, Integer> implements IssueDao {

  private static final long serialVersionUID = -1008608370103897137L;

  public IssueDaoImpl(ConnectionSource connectionSource) throws SQLException {
    super(connectionSource, Issue.class);
  }

  /**
   * Builds WHERE externalId = ? and returns the first matching row, or null if none matches. No
   * order is set, so among duplicates the database decides which one comes first.
   */
  public Issue findByExternalId(String externalId) throws SQLException {
    QueryBuilder<Issue, Integer> queryBuilderissue = queryBuilder();
    queryBuilderissue.where().eq("externalId", externalId);
    PreparedQuery<Issue> pqissue = queryBuilderissue.prepare();
    return queryForFirst(pqissue);
  }
}
