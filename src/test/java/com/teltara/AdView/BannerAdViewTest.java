/*
 * Tests BannerAdView end to end against the test server. The creative must be shown scaled to
 * screen width with the ad label and source text, and an impression must be reported. The close
 * button counts down from 3000 ms and then cancels, clicks open the landing URL, and a refused
 * request or a missing network gives OnAdFailed.
 */
package com.teltara.AdView;

import static com.teltara.AdView.AdTestSupport.activity;
import static com.teltara.AdView.AdTestSupport.network;
import static com.teltara.AdView.AdTestSupport.requestsFor;
import static com.teltara.AdView.AdTestSupport.server;
import static com.teltara.AdView.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class BannerAdViewTest {

	@Test
	public void showsTheCreativeCountsDownAndOpensTheTarget() throws Exception {
		AdServer server = server();
		Activity activity = activity();
		AdTestSupport.Events events = new AdTestSupport.Events();
		BannerAdView banner = new BannerAdView(activity, "app-1", "banner-1", 3000, 320, 50);
		banner.setAdBannerListener(events);
		activity.setContentView(banner);

		waitFor(() -> events.count("ready") == 1);
		assertEquals(0, events.count("cancel"));
		Bitmap creative = ((BitmapDrawable) banner.getChildAt(0).getBackground()).getBitmap();
		int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		assertEquals(screenWidth, creative.getWidth());
		// On a 480 px screen, 320 x 50 scales to 480 x 75.
		assertEquals(screenWidth * 50 / 320, creative.getHeight());
		assertEquals("广告", ((TextView) banner.getChildAt(2)).getText().toString());
		assertEquals(AdServer.SOURCE, ((TextView) banner.getChildAt(3)).getText().toString());
		// The impression reaches the server some time after ready, so the test polls for it.
		waitFor(() -> server.impressions.getOrDefault("banner-1", 0) == 1);

		// 关闭按钮倒计时，结束时关闭广告
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(((TextView) banner.getChildAt(1)).getText().toString().matches("关闭\\([12]\\)"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("cancel", events.last());

		// Clicking the creative still reports clicked and opens the target after the countdown has
		// cancelled.
		banner.getChildAt(0).performClick();
		assertEquals("clicked", events.last());
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(server.url() + "/landing?slot=banner-1", browser.getDataString());

		// The idle lets the close button's cancel reach the listener before the check.
		banner.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("cancel", events.last());
	}

	@Test
	public void aRefusedRequestOrNoNetworkGivesOnAdFailed() throws Exception {
		AdServer server = server();
		Activity activity = activity();
		// 拒绝可能在宿主设置监听之前返回：OnAdFailed仍经主线程送达
		long refusals = requestsFor(server, "");
		BannerAdView banner = new BannerAdView(activity, "app-1", "", 320, 50);
		while (requestsFor(server, "") == refusals) {
			Thread.sleep(20);
		}
		// Gives the refusal time to be handled before any listener exists.
		Thread.sleep(500);
		AdTestSupport.Events refused = new AdTestSupport.Events();
		banner.setAdBannerListener(refused);
		// Idling delivers the earlier failure to the listener that was set late.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, refused.count("failed"));

		// With no active network, the failure arrives after a main-looper idle alone, with no wait
		// for the server.
		network(null);
		AdTestSupport.Events offline = new AdTestSupport.Events();
		new BannerAdView(activity, "app-1", "banner-2", 320, 50).setAdBannerListener(offline);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, offline.count("failed"));
	}
}
