/*
 * Universal Image Loader downloader that picks a source by URI scheme. Network loads read login
 * and password from the Configuration singleton on each call, so changed credentials apply to the
 * next image.
 */
package de.galvetix.dentaurum.dentalproducts.util;

import android.net.Uri;

import by.alretia.android.common.utils.HttpUtils;

import com.nostra13.universalimageloader.core.download.ImageDownloader;

import de.galvetix.dentaurum.dentalproducts.db.Configuration;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Image downloader that loads http(s) images with the app's HTTP basic auth and file:// images
 * from local storage. Other schemes throw UnsupportedOperationException.
 */
public class AuthImageDownloader implements ImageDownloader {

	/**
	 * Applied to every network connection. File loads ignore both timeouts.
	 */
	private final int connectTimeout;
	private final int readTimeout;

	/**
	 * @param connectTimeout connect timeout in milliseconds
	 * @param readTimeout read timeout in milliseconds
	 */
	public AuthImageDownloader(int connectTimeout, int readTimeout) {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	/**
	 * extra is not used.
	 */
	@Override
	public InputStream getStream(String imageUri, Object extra) throws IOException {
		switch (Scheme.ofUri(imageUri)) {
		case HTTP:
		case HTTPS:
			return getStreamFromNetwork(imageUri);
		case FILE:
			// The path is percent-decoded, as Uri.fromFile(...).toString() encodes it.
			return new BufferedInputStream(new FileInputStream(Uri.parse(imageUri).getPath()));
		default:
			throw new UnsupportedOperationException("Unsupported image URI: " + imageUri);
		}
	}

	private InputStream getStreamFromNetwork(String imageUri) throws IOException {
		Configuration configuration = Configuration.getInstance();
		HttpURLConnection connection = HttpUtils.openAuthorizedConnection(imageUri,
				configuration.getHttpAuthLogin(), configuration.getHttpAuthPassword());
		// Set before getInputStream, the call that performs the request if it has not been made
		// yet.
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		// The caller owns the returned stream and must close it. The connection is never
		// disconnected here.
		return new BufferedInputStream(connection.getInputStream());
	}
}
