package de.galvetix.dentaurum.dentalproducts.db.dao;

import com.j256.ormlite.dao.Dao;

import de.galvetix.dentaurum.dentalproducts.db.entity.Issue;
import de.galvetix.dentaurum.dentalproducts.db.entity.Overlay;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

/**
 * {@link Overlay}.
 */
public interface OverlayDao extends Dao<Overlay, Integer>, Serializable {

  /**
   * @param issuePage page
   * @param pageIndex index
   * @return list
   * @throws SQLException SQLexception
   */
  List<Overlay> findByPageNumber(Issue issuePage, int pageIndex) throws SQLException;
}
