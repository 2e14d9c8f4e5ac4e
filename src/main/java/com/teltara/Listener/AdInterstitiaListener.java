package com.teltara.Listener;

/**
 * 插屏广告回调，由宿主应用实现
 */
public interface AdInterstitiaListener {
	// 广告准备好
	void OnAdReady();

	// 广告关闭
	void OnAdCancel();

	// 广告获取失败
	void OnAdFailed();

	// 广告被点击
	void OnAdClicked();
}
