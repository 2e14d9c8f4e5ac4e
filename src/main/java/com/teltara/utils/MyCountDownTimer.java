/*
 * Counts down a banner's display time: each tick writes the remaining whole seconds onto the given
 * close button, and finishing calls the listener's OnAdCancel; either may be null and is then
 * skipped. As with any CountDownTimer, nothing runs until start() is called.
 */
package com.teltara.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.teltara.Listener.AdBannerListener;

/**
 * 横幅广告关闭倒计时：每次刷新关闭按钮上的剩余秒数，结束时关闭广告
 */
public class MyCountDownTimer extends CountDownTimer {
	private AdBannerListener callBack;
	private TextView tv;

	/*
	 * 参数依次为总时长、计时的时间间隔、广告回调、关闭按钮
	 */
	public MyCountDownTimer(long millisInFuture, long countDownInterval, AdBannerListener callBack, TextView tv) {
		super(millisInFuture, countDownInterval);
		this.callBack = callBack;
		this.tv = tv;
	}

	@Override
	public void onFinish() {
		if (callBack != null) {
			callBack.OnAdCancel();
		}
	}

	@Override
	public void onTick(long millisUntilFinished) {
		if (tv != null) {
			// Integer division truncates, so 2950 ms left shows 关闭(2).
			tv.setText("关闭(" + millisUntilFinished / 1000 + ")");
		}
	}
}
