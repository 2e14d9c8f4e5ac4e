/*
 * Redirects ad URLs to a server named in the teltara.server system property, and reports the
 * active network's state through ConnectivityManager.
 */
package com.teltara.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.regex.Matcher;

/**
 * 网络工具
 */
public class WebUtil {

	/**
	 * 广告服务器地址：设置了系统属性teltara.server（如http://127.0.0.1:8080）时，
	 * 用它替换url的协议、主机和端口，否则原样返回
	 */
	public static String getServerUrl(String url) {
		String server = System.getProperty("teltara.server");
		if (server == null || server.isEmpty()) {
			return url;
		}
		return url.replaceFirst("^[a-zA-Z]+://[^/]+", Matcher.quoteReplacement(server));
	}

	// 当前网络是否可用
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// When there is no active network, it counts as unavailable.
		return info != null && info.isConnected();
	}

	// 当前网络是否为已连接的wifi
	public static boolean isWifiAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}
}
