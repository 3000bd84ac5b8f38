/*
 * Blocking HTTP GET helper. It URL-encodes each parameter value, reads the whole response body,
 * and returns it decoded as UTF-8. On any exception it returns an empty string instead, and that
 * includes responses with status 400 or above, where getInputStream throws.
 */
package com.gartaro.mingjiaonline_patient.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HttpUtil {

	/**
	 * GET url+params,参数值做URL编码。失败时返回""
	 */
	public static String questDataAsString(String url, String params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder sb = new StringBuilder(url);
			// The -1 limit keeps empty parts, so a=1&&b=2 keeps both separators.
			String[] parts = params.split("&", -1);
			for (int i = 0; i < parts.length; i++) {
				if (i > 0) {
					sb.append('&');
				}
				int index = parts[i].indexOf('=');
				if (index < 0) {
					sb.append(parts[i]);
				} else {
					// Only the value is encoded and the key passes through unchanged; name=a b
					// becomes name=a+b.
					sb.append(parts[i], 0, index + 1).append(URLEncoder.encode(parts[i].substring(index + 1), "UTF-8"));
				}
			}
			conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
