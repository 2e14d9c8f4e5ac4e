package com.teltara.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.AdServer;

/**
 * Runs ExampleActivity under Robolectric against the stand-in ad server: the one that teltara.server names,
 * else stubs/AdServer started here. It prints the callbacks and what the stand-in answered.
 * Run: mvn -q test -Dtest=Example [-Dteltara.server=http://127.0.0.1:8080]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		if (System.getProperty("teltara.server") == null) {
			System.setProperty("teltara.server", new AdServer(0).url());
		}
		System.out.println("Example: ad server " + System.getProperty("teltara.server"));
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

		// 等待横幅和插屏广告到来
		long end = System.currentTimeMillis() + 15000;
		while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Example: banner targetUrl " + activity.banner.clickUrl);
		System.out.println("Example: interstitial targetUrl " + activity.interstitial.clickUrl);

		// 关闭插屏广告，横幅倒计时结束
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null) {
			((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
	}
}
