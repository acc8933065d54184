package de.galvetix.dentaurum.dentalproducts.db.dao;

import com.j256.ormlite.dao.Dao;

import de.galvetix.dentaurum.dentalproducts.db.entity.Issue;
import de.galvetix.dentaurum.dentalproducts.db.entity.Page;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

/**
 * DAO.
 */
public interface PageDao extends Dao<Page, Integer>, Serializable {

  /**
   * @param issuePage  der page
   * @param pageNumber die page number
   * @return IssuePage
   * @throws SQLException sql fehler
   */
  Page findByNumber(Issue issuePage, int pageNumber) throws SQLException;

  /**
   * @return List gefüllt mit Bookmarks.
   * @throws SQLException sql fehler
   */
  List<Page> findBookmarks() throws SQLException;

  /**
   * @param text text
   * @return List with Bookmarks that contain some text (search)
   * @throws SQLException sql fehler
   */
  List<Page> findBookmarksContain(String text) throws SQLException;

  /**
   * @param issuePage  der page
   * @param pageNumber die page number
   * @return true if bookmark, false if no bookmark
   * @throws SQLException sql fehler
   */
  boolean isBookmark(Issue issuePage, int pageNumber) throws SQLException;

  /**
   * Set page to not bookmark.
   *
   * @param issuePage  der page
   * @param pageNumber die page number
   * @throws SQLException sql fehler
   */
  void deleteBookmark(Issue issuePage, int pageNumber) throws SQLException;

}
