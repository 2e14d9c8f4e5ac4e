/*
 * Builds one AdRequestBean per call from the given slot, app and ad size, plus whatever the device
 * reports: screen size, package and label, default web user agent, build fields, Android ID,
 * active network, IPv4 address, Wi-Fi MAC, carrier, phone identifiers, cell ID and last known
 * location. Each permission-guarded read sits in its own try block catching SecurityException, so
 * a missing permission only leaves its own field empty and logs through L. The method is
 * synchronous and caches nothing between calls.
 */
package com.teltara.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import com.teltara.bean.AdRequestBean;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.TimeZone;
import java.util.UUID;

/**
 * 广告请求参数预处理：从设备读取信息封装成AdRequestBean
 * 没有权限或取不到的值留空
 */
public class PreLoad {

	public AdRequestBean preLoad(Context context, String slotId, String appId, int width, int height) {
		AdRequestBean bean = new AdRequestBean();
		bean.slotId = slotId;
		bean.appId = appId;
		bean.width = width;// 广告宽
		bean.height = height;// 广告高
		// 屏幕尺寸
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		bean.screenWidth = dm.widthPixels;
		bean.screenHeight = dm.heightPixels;
		// 应用信息
		bean.packageName = context.getPackageName();
		bean.appName = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		bean.userAgent = WebSettings.getDefaultUserAgent(context);
		// 系统信息
		bean.version = String.valueOf(Build.VERSION.SDK_INT);
		bean.osVersion = Build.VERSION.RELEASE;
		bean.platform = Build.HARDWARE;
		bean.brand = Build.BRAND;
		bean.model = Build.MODEL;
		bean.standard = "Android";
		// nvl turns a null ANDROID_ID into an empty string, so the length check below cannot
		// throw.
		bean.aid = nvl(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		if (bean.aid.length() > 0) {
			// nameUUIDFromBytes is deterministic, so the same Android ID always yields the same
			// uuid; with no Android ID, uuid stays empty.
			bean.uuid = UUID.nameUUIDFromBytes(bean.aid.getBytes()).toString();
		}
		bean.bid = UUID.randomUUID().toString();// 每次请求新的竞价ID
		bean.timeZone = TimeZone.getDefault().getID();
		bean.currentTime = String.valueOf(System.currentTimeMillis());
		// 网络信息
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, the connection type stays empty.
		if (info != null) {
			bean.wirelessNetworkType = info.getTypeName();
		}
		bean.ip = getIp();
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		try {
			WifiInfo wi = wm.getConnectionInfo();
			if (wi != null) {
				bean.wma = nvl(wi.getMacAddress());
				// udid is given the same MAC string as wma.
				bean.udid = bean.wma;
			}
		} catch (SecurityException e) {
			L.e("PreLoad", "无权限读取mac");
		}
		// 运营商、IMEI、IMSI、基站
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		bean.carrierId = nvl(tm.getNetworkOperator());
		try {
			bean.imei = nvl(tm.getDeviceId());
		} catch (SecurityException e) {
			L.e("PreLoad", "无权限读取imei");
		}
		try {
			bean.imsi = nvl(tm.getSubscriberId());
		} catch (SecurityException e) {
			L.e("PreLoad", "无权限读取imsi");
		}
		try {
			CellLocation cl = tm.getCellLocation();
			// Only a GSM cell location supplies the cell ID here; other kinds leave cell empty.
			if (cl instanceof GsmCellLocation) {
				bean.cell = String.valueOf(((GsmCellLocation) cl).getCid());
			}
		} catch (SecurityException e) {
			L.e("PreLoad", "无权限读取基站");
		}
		// 最近一次位置
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Takes the first enabled provider, in the order returned, that has a cached fix; no
			// fresh location is requested.
			for (String provider : lm.getProviders(true)) {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null) {
					bean.latitude = String.valueOf(location.getLatitude());
					bean.longitude = String.valueOf(location.getLongitude());
					break;
				}
			}
		} catch (SecurityException e) {
			L.e("PreLoad", "无权限读取位置");
		}
		return bean;
	}

	// 本机IPv4地址
	private static String getIp() {
		try {
			// Returns the first non-loopback IPv4 address across the interfaces in enumeration
			// order. IPv6 addresses are skipped, and an empty string comes back when none exists
			// or listing fails.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Maps null to empty, so bean fields keep their empty-string default.
	 */
	private static String nvl(String s) {
		return s == null ? "" : s;
	}
}
