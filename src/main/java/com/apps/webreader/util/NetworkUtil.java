/*
 * Posts a request and returns the reply body as UTF-8 text, so every network fetch can be sent to
 * another host.
 */
package com.apps.webreader.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class NetworkUtil {
	/**
	 * Posts to url and returns the response body as text, or "" when the request fails. The
	 * system property webreader.site (for example http://127.0.0.1:8089) replaces the url's
	 * scheme and host; unset, the url is used as given.
	 */
	public static String doHttpPost(String url) {
		try {
			String site = System.getProperty("webreader.site");
			if (site != null && site.length() > 0) {
				URI uri = new URI(url);
				url = site + uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			// With a non-empty buffer, read blocks until at least one byte arrives, so the loop
			// ends at end of stream (-1).
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			in.close();
			conn.disconnect();
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
