package de.galvetix.dentaurum.dentalproducts.db.dao;

import com.j256.ormlite.dao.Dao;

import de.galvetix.dentaurum.dentalproducts.db.entity.ToolbarButton;

import java.io.Serializable;

/**
 * Dao for {@link ToolbarButton}.
 */
public interface ToolbarButtonDao extends Dao<ToolbarButton, Integer>, Serializable {

}
