package de.galvetix.dentaurum.dentalproducts.db;

import android.content.Context;
import android.os.Environment;

import de.galvetix.dentaurum.dentalproducts.db.entity.IssueMeta;

import java.io.Serializable;

/**
 * Liefert die Download-URL, die Zugangsdaten und die lokalen Pfade der Dateien.
 */
public class Configuration implements Serializable {

  private static Configuration INSTANCE;
  private static final long serialVersionUID = -7486239972052275876L;

  /**
   * Default root for all local paths, used until init replaces it with the app's external files
   * directory.
   */
  private static String BASE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dentaurum";

  /**
   * Liefert die einzige vorhandene Instanz.
   * 
   * @return Configuration
   */
  public static Configuration getInstance() {
    // Any call before init ends here, so init must run once before any path or URL is requested.
    if (INSTANCE == null) {
      throw new RuntimeException(
          "Illegal use of class Configuration. Must call 'init' method first.");
    }
    return INSTANCE;
  }

  /**
   * Initialisiert das Objekt und setzt das Basisverzeichnis auf das externe Dateiverzeichnis des Context.
   * 
   * @param context Context
   */
  public static void init(Context context) {
    // BASE_DIR is set before the instance exists, and every getter reads it at call time, so all
    // paths follow the latest init.
    BASE_DIR = context.getExternalFilesDir(null).getAbsolutePath();
    INSTANCE = new Configuration();
  }

  /**
   * Privater Constructor.
   */
  private Configuration() {
  }

  /**
   * @return URL to contents.plist; the system property catalog.contents.url, read on every call,
   *         points it at another server
   */
  public String getContentsPlistUrl() {
    return System.getProperty("catalog.contents.url",
        "https://storage.catalogs.example/_catalogs/_catalog/es_ES/contents.plist");
  }

  /**
   * @return Benutzername fuer das http login
   */
  public String getHttpAuthLogin() {
    return "YOUR_HTTP_AUTH_LOGIN";
  }

  /**
   * @return Passwort fuer das http login
   */
  public String getHttpAuthPassword() {
    return "YOUR_HTTP_AUTH_PASSWORD";
  }

  /**
   * @return Pfad zur lokalen plist Datei
   */
  public String getContentsPlistLocalPath() {
    return BASE_DIR + "/contentsv2.plist";
  }

  /**
   * @param downloadUrl download url des Issues
   * @return Pfad, unter dem das zip abgespeichert wird
   */
  public String getIssueDownloadPath(String downloadUrl) {
    return BASE_DIR + downloadUrl.substring(downloadUrl.lastIndexOf("/"));
  }

  /**
   * @param issueMeta Gesuchtes Issue
   * @return Path to zip (without ending)
   */
  public String getIssueZipPath(IssueMeta issueMeta) {
    // No file extension is appended; callers add it if needed.
    return BASE_DIR + "/zip/" + issueMeta.getExternalId();
  }

  /**
   * @param issueMeta Gesuchtes Issue
   * @return Path to unziped folder, without any trailing slash
   */
  public String getIssueUnzipPath(IssueMeta issueMeta) {
    return BASE_DIR + "/unzip/" + issueMeta.getExternalId();
  }

  /**
   * @param issueMeta Gesuchtes Issue
   * @return Pfad zur lokalen issue plist Datei
   */
  public String getIssuePlistPath(IssueMeta issueMeta) {
    // Lives inside the unzip folder, so it exists only after the issue archive has been extracted.
    return getIssueUnzipPath(issueMeta) + "/issue.plist";
  }

  /**
   * @param issueMeta Gesuchtes Issue
   * @return Pfad zur lokalen issue_settings plist Datei
   */
  public String getIssueSettingsPlistPath(IssueMeta issueMeta) {
    return getIssueUnzipPath(issueMeta) + "/issue_settings.plist";
  }
}
