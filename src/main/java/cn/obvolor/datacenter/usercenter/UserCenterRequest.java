/*
 * Builds a URL-encoded POST body from a form map, sends it with HttpURLConnection and parses the
 * whole reply body as one JSON object. The package-level post tries the main address from
 * ConstConfig first. On an IOException it retries once on the slave address, but only if a slave
 * address is set.
 */
package cn.obvolor.datacenter.usercenter;

import cn.obvolor.datacenter.config.ConstConfig;
import cn.obvolor.log.CustomLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 向用户中心POST表单并读取JSON应答；主地址不可达时改用从地址
 */
class UserCenterRequest {

	private static final String TAG = "UserCenterRequest";

	static JSONObject post(String path, Map<String, String> form) throws IOException, JSONException {
		try {
			return post(ConstConfig.personalUserCenterWebDomain, path, form);
		} catch (IOException e) {
			String slave = ConstConfig.slavePersonalUserCenterWebDomain;
			if (slave == null || slave.isEmpty()) {
				throw e;
			}
			CustomLog.e(TAG, "主用户中心不可达 " + e + "，改用从用户中心 " + slave);
			return post(slave, path, form);
		}
	}

	private static JSONObject post(String domain, String path, Map<String, String> form) throws IOException, JSONException {
		if (domain == null || domain.isEmpty()) {
			throw new IOException("用户中心地址为空");
		}
		String url = (domain.contains("://") ? domain : "http://" + domain) + path;
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> field : form.entrySet()) {
			// Entries with null values are skipped entirely, so an unset field is left out rather
			// than sent empty. '&' goes only between pairs that are actually written.
			if (field.getValue() != null) {
				body.append(body.length() == 0 ? "" : "&").append(field.getKey()).append('=')
						.append(URLEncoder.encode(field.getValue(), "UTF-8"));
			}
		}
		CustomLog.d(TAG, "POST " + url);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				reply.write(buffer, 0, n);
			}
			in.close();
			// The reply bytes are collected in full and decoded as UTF-8 before parsing.
			return new JSONObject(reply.toString("UTF-8"));
		} finally {
			// disconnect runs even when writing, reading or parsing throws.
			connection.disconnect();
		}
	}
}
