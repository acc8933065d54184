package de.galvetix.dentaurum.dentalproducts.db.dao;

import com.j256.ormlite.dao.Dao;

import de.galvetix.dentaurum.dentalproducts.db.entity.Issue;
import de.galvetix.dentaurum.dentalproducts.db.entity.TableOfContentsEntry;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

/**
 * DAO.
 */
public interface TableOfContentsEntryDao extends Dao<TableOfContentsEntry, Integer>, Serializable {

  /**
   * @param issue Issue
   * @return entries without parent
   * @throws SQLException db error
   */
  List<TableOfContentsEntry> findRoots(Issue issue) throws SQLException;

  /**
   * Trys to find the title of the current page. If this fails, the latest entry that has a page number not greater
   * than the given number is looked up.
   * 
   * @param issue Issue
   * @param pageNumber Page Number
   * @return title
   * @throws SQLException db error
   */
  String findTitleForPage(Issue issue, int pageNumber) throws SQLException;

}
