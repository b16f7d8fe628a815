/*
 * Fetches the body of a URL as a string with an HTTP GET, building a new client per call and
 * shutting its connection manager down before returning, or before throwing on a non-200 status.
 */
package de.solnebex.utils;

import java.io.IOException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 
 * Utils regarding the HTTP communication.
 * 
 */
public class HttpUtils {
	public static String readString(URL url) throws Exception {
		String stringContent = null;
		DefaultHttpClient httpclient = new DefaultHttpClient();

		HttpGet httpget = new HttpGet();
		// toURI throws for URLs that are not valid URIs, and the Exception signature passes that
		// on.
		httpget.setURI(url.toURI());

		HttpResponse response = httpclient.execute(httpget);

		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			// releases the connection of the unread response
			httpclient.getConnectionManager().shutdown();
			throw new Exception("Failed to read the following URL: " + url);
		}

		HttpEntity entity = response.getEntity();

		// A response without an entity yields null rather than an exception.
		if (entity != null) {
			stringContent = EntityUtils.toString(entity);

			try {
				entity.consumeContent();
			} catch (IOException e) {
			}
		}
		httpclient.getConnectionManager().shutdown();

		return stringContent;
	}
}
