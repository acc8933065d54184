/*
 * Reads table of contents entries of one issue: the entries without a parent, and the title to
 * show for a given page.
 */
package de.galvetix.dentaurum.dentalproducts.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import de.galvetix.dentaurum.dentalproducts.db.entity.Issue;
import de.galvetix.dentaurum.dentalproducts.db.entity.TableOfContentsEntry;

import java.sql.SQLException;
import java.util.List;

/**
 * DAO.
 */
public class TableOfContentsEntryDaoImpl extends BaseDaoImpl<TableOfContentsEntry, Integer>
    implements TableOfContentsEntryDao {

  public TableOfContentsEntryDaoImpl(ConnectionSource connectionSource) throws SQLException {
    super(connectionSource, TableOfContentsEntry.class);
  }

  /**
   * Roots are the entries of this issue whose parent_id is NULL; no order is set, so they come
   * back in database order.
   */
  public List<TableOfContentsEntry> findRoots(Issue issue) throws SQLException {
    QueryBuilder<TableOfContentsEntry, Integer> queryBuilderissue = queryBuilder();
    queryBuilderissue.where().isNull("parent_id").and().eq("issue_id", issue.getId());
    return query(queryBuilderissue.prepare());
  }

  /**
   * Returns "" when no entry matches in either step. For example, entries (id 1, page 1), (id 2,
   * page 5) and (id 3, page 9) give page 5 the title of id 2 and page 7 also that of id 2.
   */
  public String findTitleForPage(Issue issue, int pageNumber) throws SQLException {
    String title = "";

    QueryBuilder<TableOfContentsEntry, Integer> queryBuilderissue = queryBuilder();
    queryBuilderissue.where().eq("issue_id", issue.getId()).and().eq("pageNumber", pageNumber);
    // Sorting by id descending makes the entry with the highest id win when several share the
    // exact page number.
    queryBuilderissue.orderBy("id", false);
    TableOfContentsEntry entry = queryForFirst(queryBuilderissue.prepare());
    if (entry != null) {
      title = entry.title;
    } else {
      queryBuilderissue = queryBuilder();
      // The fallback still sorts by id, not by pageNumber, so it returns the highest-id entry
      // among those at or before the page, which need not be the one with the nearest page number.
      queryBuilderissue.where().eq("issue_id", issue.getId()).and().le("pageNumber", pageNumber);
      queryBuilderissue.orderBy("id", false);
      entry = queryForFirst(queryBuilderissue.prepare());
      if (entry != null) {
        title = entry.title;
      }
    }

    return title;
  }
}
