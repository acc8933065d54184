/*
 * Builds ComplexTask chains for content updates, taking URLs, local paths and HTTP credentials
 * from the Configuration singleton. The update chain downloads the contents plist and parses it
 * with IssueMetaXmlHandler. The issue chain downloads an issue's preview zip, unzips it, then
 * parses the issue's settings plist and its issue plist. Each ComplexTask receives the contents
 * URL or the issue's external id as its first argument.
 */
package de.galvetix.dentaurum.dentalproducts;

import android.content.Context;

import by.alretia.android.common.worker.ComplexTask;
import by.alretia.android.common.worker.ProgressRunnable;
import by.alretia.android.common.worker.tasks.HttpDownloadTask;
import by.alretia.android.common.worker.tasks.ParseXmlTask;
import by.alretia.android.common.worker.tasks.UnzipTask;

import de.galvetix.dentaurum.dentalproducts.db.Configuration;
import de.galvetix.dentaurum.dentalproducts.db.entity.IssueMeta;
import de.galvetix.dentaurum.dentalproducts.db.xml.IssueMetaXmlHandler;
import de.galvetix.dentaurum.dentalproducts.db.xml.IssueSettingsXmlHandler;
import de.galvetix.dentaurum.dentalproducts.db.xml.IssueXmlHandler;

public class TaskFactory {

	public static ComplexTask createUpdateContentsTask(Context context) {
		Configuration configuration = Configuration.getInstance();
		String contentsUrl = configuration.getContentsPlistUrl();
		HttpDownloadTask httpDownloadTask = new HttpDownloadTask(contentsUrl, configuration.getContentsPlistLocalPath(),
				configuration.getHttpAuthLogin(), configuration.getHttpAuthPassword());
		IssueMetaXmlHandler xmlHandler = new IssueMetaXmlHandler(context);
		// The parse step reads the same local path the download writes to; the two tasks are
		// linked only through that file and their order.
		ParseXmlTask parseXmlTask = new ParseXmlTask(xmlHandler, configuration.getContentsPlistLocalPath());
		return new ComplexTask(contentsUrl, httpDownloadTask, parseXmlTask);
	}

	public static ComplexTask createDownloadIssueTask(Context context, IssueMeta issueMeta) {
		Configuration configuration = Configuration.getInstance();
		// The local zip path is derived from the preview zip URL and used twice: as the download
		// target and as the unzip source.
		String localZipPath = configuration.getIssueDownloadPath(issueMeta.getPreviewZipUrl());
		HttpDownloadTask httpDownloadTask = new HttpDownloadTask(
                issueMeta.getPreviewZipUrl(),
				localZipPath,
                configuration.getHttpAuthLogin(),
                configuration.getHttpAuthPassword()
        );

		UnzipTask unzipTask = new UnzipTask(localZipPath, configuration.getIssueUnzipPath(issueMeta));

		IssueSettingsXmlHandler issueSettingsXmlHandler = new IssueSettingsXmlHandler(context);
		// Both plist paths are computed from issueMeta, the same input as the unzip target
		// directory.
		ParseXmlTask parseIssueSettingsTask = new ParseXmlTask(issueSettingsXmlHandler, configuration.getIssueSettingsPlistPath(issueMeta));

		IssueXmlHandler issueHandler = new IssueXmlHandler(context, issueMeta);
		ParseXmlTask issueParseTask = new ParseXmlTask(issueHandler, configuration.getIssuePlistPath(issueMeta));

		// Order matters: the unzip needs the downloaded zip, and both parse steps read files that
		// exist only after unzipping.
		ProgressRunnable[] progressRunnable = new ProgressRunnable[]{
                httpDownloadTask,
                unzipTask,
                parseIssueSettingsTask,
                issueParseTask
        };
		return new ComplexTask(
                issueMeta.getExternalId(),
                progressRunnable,
	            new float[]{0.8f, 0.9f, 0.95f, 1f}
        );
	}

}
