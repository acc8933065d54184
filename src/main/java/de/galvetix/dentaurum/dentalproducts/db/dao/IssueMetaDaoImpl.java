/*
 * Reads IssueMeta rows: a row count through raw SQL, and single-row lookups by external id or by
 * full zip URL and a full listing, all through ORMLite's query builder.
 */
package de.galvetix.dentaurum.dentalproducts.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import de.galvetix.dentaurum.dentalproducts.db.entity.IssueMeta;

import java.sql.SQLException;
import java.util.List;

/**
 * Dao for {@link IssueMeta}.
 */
public class IssueMetaDaoImpl extends BaseDaoImpl<IssueMeta, Integer> implements IssueMetaDao {

  public IssueMetaDaoImpl(ConnectionSource connSource) throws SQLException {
    super(connSource, IssueMeta.class);
  }

  /**
   * @return Anzahl der Einträge.
   * @throws SQLException DB failure
   */
  @Override
  public int getCount() throws SQLException {
    // The raw SQL names the table directly, so it must match the table IssueMeta is mapped to.
    // count(*) always yields one row, whose single column arrives as a string and is parsed, e.g.
    // "12" gives 12.
    GenericRawResults<String[]> countRaw = queryRaw("select count(*) from issuemeta");
    String countStrings[] = countRaw.getFirstResult();
    return Integer.parseInt(countStrings[0]);
  }

  /**
   * Returns the first row whose externalId equals extId, or null if there is none; findByZipUrl
   * works the same way on fullZipUrl.
   */
  public IssueMeta findByExtId(String extId) throws SQLException {
    QueryBuilder<IssueMeta, Integer> queryBuilderissue = queryBuilder();
    queryBuilderissue.where().eq("externalId", extId);
    return queryBuilderissue.queryForFirst();
  }

  public IssueMeta findByZipUrl(String zipUrl) throws SQLException {
    QueryBuilder<IssueMeta, Integer> queryBuilderissue = queryBuilder();
    queryBuilderissue.where().eq("fullZipUrl", zipUrl);
    return queryBuilderissue.queryForFirst();
  }

  /**
   * A builder with no WHERE clause returns every row in database order, and an empty list when the
   * table is empty.
   */
  public List<IssueMeta> getAllIssues() throws SQLException {
    QueryBuilder<IssueMeta, Integer> queryBuilderissue = queryBuilder();
    return queryBuilderissue.query();
  }
}
