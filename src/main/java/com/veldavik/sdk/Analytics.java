/*
 * Posts the app's saved push registration ID to /push_regist on the server named by the manifest
 * meta-data key sway_server_url. The context comes from SwayGcmRegistration.s_activityContext,
 * which must be set before calling.
 */
package com.veldavik.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Analytics {
	/**
	 * 保存されている登録IDを解析サーバ (meta-data sway_server_url) へ送信します。失敗時は例外。
	 */
	public static void sendPushRegist() throws Exception
	{
		Context context = SwayGcmRegistration.s_activityContext;
		String app = context.getPackageName();
		String url = context.getPackageManager()
				.getApplicationInfo(app, PackageManager.GET_META_DATA).metaData.getString("sway_server_url");
		HttpURLConnection conn = (HttpURLConnection) new URL(url + "/push_regist").openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			// Only the ID is URL-encoded; the package name is sent as is.
			String id = URLEncoder.encode(SwayGcmRegistration.getRegistrationId(context), "UTF-8");
			out.write(("app=" + app + "&id=" + id).getBytes("UTF-8"));
		}
		// Any status other than 200, such as 500, throws IOException.
		if ( conn.getResponseCode() != HttpURLConnection.HTTP_OK ) {
			throw new IOException("server returned " + conn.getResponseCode());
		}
	}
}
