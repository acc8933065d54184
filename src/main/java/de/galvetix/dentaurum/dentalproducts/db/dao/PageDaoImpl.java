/*
 * Reads Page rows by issue and page number and manages their bookmark flag. isBookmark and
 * deleteBookmark both locate the row through findByNumber. The two listing queries filter on the
 * flag across all issues.
 */
package de.galvetix.dentaurum.dentalproducts.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import de.galvetix.dentaurum.dentalproducts.db.entity.Issue;
import de.galvetix.dentaurum.dentalproducts.db.entity.Page;

import java.sql.SQLException;
import java.util.List;

/**
 * DAO.
 */
public class PageDaoImpl extends BaseDaoImpl<Page, Integer> implements PageDao {

  public PageDaoImpl(ConnectionSource connectionSource) throws SQLException {
    super(connectionSource, Page.class);
  }

  /**
   * Matches issue_id and number; returns the first such page, or null when that page has no row.
   */
  public Page findByNumber(Issue issuePage, int pageNumber) throws SQLException {
    QueryBuilder<Page, Integer> queryBuilderissue = queryBuilder();
    queryBuilderissue.where().eq("issue_id", issuePage.getId()).and().eq("number", pageNumber);
    PreparedQuery<Page> pqissue = queryBuilderissue.prepare();
    return queryForFirst(pqissue);
  }

  /**
   * No issue filter, so bookmarked pages of every issue are returned together.
   */
  public List<Page> findBookmarks() throws SQLException {
    QueryBuilder<Page, Integer> queryBuilder = queryBuilder();
    queryBuilder.where().eq("bookmark", true);
    PreparedQuery<Page> pqissue = queryBuilder.prepare();
    return query(pqissue);
  }

  /**
   * The text is wrapped in percent signs, so "crown" becomes "%crown%" and matches any bookmarked
   * page whose text contains it anywhere. A % or _ inside the text still acts as a LIKE wildcard.
   */
  public List<Page> findBookmarksContain(String text) throws SQLException {
    QueryBuilder<Page, Integer> queryBuilder = queryBuilder();
    // search text is bound as an argument so quotes in it cannot alter the query
    queryBuilder.where().eq("bookmark", true).and().like("text", new SelectArg("%" + text + "%"));
    PreparedQuery<Page> pqissue = queryBuilder.prepare();
    return query(pqissue);
  }

  /**
   * A page with no row counts as not bookmarked.
   */
  public boolean isBookmark(Issue issuePage, int pageNumber) throws SQLException {
    Page page = findByNumber(issuePage, pageNumber);
    return page != null && page.bookmark;
  }

  /**
   * Does nothing if the page has no row. Otherwise it clears only the flag and writes the row
   * back, so the page row itself stays in the table.
   */
  public void deleteBookmark(Issue issuePage, int pageNumber) throws SQLException {
    Page page = findByNumber(issuePage, pageNumber);

    if (page != null) {
      page.bookmark = false;
      update(page);
    }

  }

}
