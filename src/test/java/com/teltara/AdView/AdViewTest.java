/*
 * Tests AdView in Banner mode, where one view drives both the banner and the fullscreen listeners,
 * and checks an unsupported mode. Banner mode must show the fetched creative as a bitmap
 * background, send cancel to both listeners after its 2000 ms countdown, and open the landing URL
 * on click. When the server refuses or answers without a result, it must report OnAdCancel rather
 * than OnAdReady.
 */
package com.teltara.AdView;

import static com.teltara.AdView.AdTestSupport.activity;
import static com.teltara.AdView.AdTestSupport.answering;
import static com.teltara.AdView.AdTestSupport.back;
import static com.teltara.AdView.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

	@Test
	public void bannerModeShowsTheCreativeThenCancels() throws Exception {
		Activity activity = activity();
		AdTestSupport.Events banner = new AdTestSupport.Events();
		AdTestSupport.Events fullscreen = new AdTestSupport.Events();
		AdView adView = new AdView(activity, "app-1", "adview-1", 2000, "Banner");
		adView.setAdBannerListener(banner);
		adView.setAdFullscreenListener(fullscreen);
		activity.setContentView(adView);

		waitFor(() -> banner.count("ready") == 1 && fullscreen.count("ready") == 1);
		assertTrue(adView.getChildAt(0).getBackground() instanceof BitmapDrawable);
		// Three seconds runs past the 2000 ms countdown, so the timer's finish has already run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("cancel", banner.last());
		assertEquals("cancel", fullscreen.last());

		adView.getChildAt(0).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().endsWith("/landing?slot=adview-1"));

		// 另一个AdView用它自己的广告位：服务器拒绝时OnAdCancel（创建时已有一次）
		AdTestSupport.Events refused = new AdTestSupport.Events();
		// An empty slot ID is the request the test server refuses.
		new AdView(activity, "app-1", "", "Banner").setAdBannerListener(refused);
		waitFor(() -> refused.count("cancel") == 2);
		assertEquals(0, refused.count("ready"));

		// 回答缺少result时也OnAdCancel
		HttpServer answering = answering("{\"status\":\"200\"}", new CountDownLatch(0));
		try {
			AdTestSupport.Events malformed = new AdTestSupport.Events();
			new AdView(activity, "app-1", "adview-4", "Banner").setAdBannerListener(malformed);
			waitFor(() -> malformed.count("cancel") == 2);
		} finally {
			back(answering);
		}
	}

	@Test
	public void anUnknownModeToastsAndTheAppNameIsTheHostsLabel() throws Exception {
		Activity activity = activity();
		// Changes the host's label in the package manager before the AdView is created.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.nonLocalizedLabel = "示例应用";
		new AdView(activity, "app-1", "adview-2", "Splash");
		assertEquals("模式错误", ShadowToast.getTextOfLatestToast());
		assertEquals("示例应用", AdView.getApplicationName());
	}
}
