package de.galvetix.dentaurum.dentalproducts.db.dao;

import com.j256.ormlite.dao.Dao;

import de.galvetix.dentaurum.dentalproducts.db.entity.IssueSettings;

import java.io.Serializable;

/**
 * Dao for {@link IssueSettings}.
 */
public interface IssueSettingsDao extends Dao<IssueSettings, Integer>, Serializable {

}
