/*
 * Holds one ad request's parameters as public fields that PreLoad fills from the device. String
 * fields start as empty strings, so a value that could not be read is sent as empty rather than
 * null, and the int sizes stay 0 until set.
 */
package com.teltara.bean;

/**
 * 广告接口请求参数，由PreLoad按设备信息填充；取不到的值留空
 */
public class AdRequestBean {
	public String version = "";// API版本号
	public String bid = "";// 竞价ID
	public String ip = "";// IP
	public String slotId = "";// 广告位ID
	public String userAgent = "";// User-Agent
	public String adSlotType = "";// 广告位类型
	public String packageName = "";// app包名
	public String appName = "";// app名
	public String wirelessNetworkType = "";// 联网方式
	public String carrierId = "";// 运营商
	public String platform = "";// 硬件平台
	public String osVersion = "";// 系统版本号
	public String wma = "";// android的mac地址
	public String imsi = "";// 手机唯一标识(SIM卡)
	public String imei = "";// IMEI
	public String aid = "";// Android ID
	public String udid = "";// 设备mac
	public String brand = "";// 设备品牌
	public String model = "";// 设备型号
	/**
	 * PreLoad fills the screen sizes in pixels from the display metrics; width and height below
	 * are copied unchanged from the caller.
	 */
	public int screenWidth;// 屏幕宽
	public int screenHeight;// 屏幕高
	public int width;// 广告宽
	public int height;// 广告高
	public int creativeType;// 广告展现形式
	public String timeZone = "";// 时区
	public String currentTime = "";// 时间
	public String standard = "";// Android或IOS
	public String latitude = "";// 纬度
	public String longitude = "";// 经度
	public String uuid = "";// UUID
	public String cell = "";// 基站ID
	public String appId = "";// 应用ID
}
