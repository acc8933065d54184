/*
 * Finds all overlays stored for one page of one issue, using ORMLite's query builder on top of the
 * generic DAO.
 */
package de.galvetix.dentaurum.dentalproducts.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import de.galvetix.dentaurum.dentalproducts.db.entity.Issue;
import de.galvetix.dentaurum.dentalproducts.db.entity.Overlay;

import java.sql.SQLException;
import java.util.List;

/**
 * DAO impl.
 */
public class OverlayDaoImpl extends BaseDaoImpl<Overlay, Integer> implements OverlayDao {

  private static final long serialVersionUID = -3525543096388310035L;

  public OverlayDaoImpl(ConnectionSource connectionSource) throws SQLException {
    super(connectionSource, Overlay.class);
  }

  /**
   * Matches the issue_id column against the issue's id and the number column against pageIndex.
   * For example, issue id 4 and pageIndex 2 return every overlay of page 2 of issue 4, or an empty
   * list if there are none.
   */
  public List<Overlay> findByPageNumber(Issue issuePage, int pageIndex) throws SQLException {
    QueryBuilder<Overlay, Integer> queryBuilderissue = queryBuilder();
    queryBuilderissue.where().eq("issue_id", issuePage.getId()).and().eq("number", pageIndex);
    return query(queryBuilderissue.prepare());
  }

}
