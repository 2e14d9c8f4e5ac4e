/*
 * Tests FullscreenAdView, the splash ad that, at each start, shows the creative a previous start
 * stored and fetches a new one to store for next time. Stored entries live in numbered slots 1 to
 * 3, as image files through FileUtil and as SharedPreferences keys FullscreenAdViewNum plus
 * ClickUrl, ShowUrl and CreativeSource keys suffixed with the number. The tests walk five starts
 * through the rotation and check that a stored target that is not http or https is never opened.
 */
package com.teltara.AdView;

import static com.teltara.AdView.AdTestSupport.activity;
import static com.teltara.AdView.AdTestSupport.network;
import static com.teltara.AdView.AdTestSupport.server;
import static com.teltara.AdView.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.teltara.utils.FileUtil;
import com.teltara.utils.SPUtils;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class FullscreenAdViewTest {
	private AdServer server;
	private Activity activity;

	@Before
	public void phoneOnWifi() throws Exception {
		server = server();
		activity = activity();
		// Mounted external storage lets FileUtil read and write the cached splash images.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** One start of the host app: the splash for slot splash-n asks for a creative of 320 x 100(n+1). */
	private FullscreenAdView start(int n, AdTestSupport.Events events) throws Exception {
		FullscreenAdView splash = new FullscreenAdView(activity, "app-1", "splash-" + n, 3000, 320, 100 * (n + 1));
		splash.setAdFullscreenListener(events);
		// Waits until this start has stored its creative in slot n % 3 + 1, so start 0 writes slot
		// 1 and start 3 writes slot 1 again.
		waitFor(() -> SPUtils.get(activity, "FullscreenAdViewNum", 0).equals(n % 3 + 1));
		return splash;
	}

	@Test
	public void storesThenShowsTheStoredCreativeInTurn() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		AdTestSupport.Events events = new AdTestSupport.Events();
		FullscreenAdView first = start(0, events);
		// Nothing is stored before the first start, so the view has no children, stays hidden and
		// is not ready.
		assertEquals(0, first.getChildCount());
		assertEquals(View.GONE, first.getVisibility());
		assertFalse(first.IsFullscreenAdReady());
		assertEquals(server.url() + "/landing?slot=splash-0", SPUtils.get(activity, "FullscreenAdViewClickUrl1", ""));

		// 下次启动展示上次储存的广告，并储存下一个
		int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		// Start n shows what start n - 1 stored, whose height was 100 n; on a 480 px screen, start
		// 2 shows 480 x 300.
		for (int n = 1; n <= 4; n++) {
			FullscreenAdView splash = start(n, events);
			assertTrue(splash.IsFullscreenAdReady());
			assertEquals(View.VISIBLE, splash.getVisibility());
			Bitmap shown = ((BitmapDrawable) splash.getChildAt(0).getBackground()).getBitmap();
			assertEquals(screenWidth, shown.getWidth());
			assertEquals(screenWidth * 100 * n / 320, shown.getHeight());
			assertEquals(AdServer.SOURCE, ((TextView) splash.getChildAt(3)).getText().toString());
			if (n == 1) {
				// 展示：加到界面上并上报展示，倒计时结束时关闭
				splash.show(activity);
				assertEquals(splash, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
				waitFor(() -> server.impressions.getOrDefault("splash-0", 0) == 1);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
				assertTrue(((TextView) splash.getChildAt(1)).getText().toString().matches("跳过\\([12]\\)"));
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
				assertEquals(1, events.count("cancel"));
			} else if (n == 2) {
				// 点击跳过
				splash.getChildAt(1).performClick();
				shadowOf(Looper.getMainLooper()).idle();
			}
			if (n <= 2) {
				assertEquals("cancel", events.last());
				assertEquals(View.GONE, splash.getVisibility());
			}
			if (n == 3) {
				// 点击广告打开储存的点击地址
				splash.getChildAt(0).performClick();
				assertEquals("clicked", events.last());
				Intent browser = shadowOf(activity).getNextStartedActivity();
				assertEquals(Intent.ACTION_VIEW, browser.getAction());
				// Start 3 shows the entry that start 2 stored, so its landing URL names splash-2.
				assertEquals(server.url() + "/landing?slot=splash-2", browser.getDataString());
			}
		}
	}

	@Test
	public void notOnWifiItFailsAndATargetThatIsNotWebIsNotOpened() throws Exception {
		// 上次储存的广告，点击地址不是http/https
		FileUtil.saveFullscreen(Bitmap.createBitmap(320, 100, Bitmap.Config.ARGB_8888), 0);
		SPUtils.put(activity, "FullscreenAdViewNum", 1);
		SPUtils.put(activity, "FullscreenAdViewClickUrl1", "tel:123");
		SPUtils.put(activity, "FullscreenAdViewShowUrl1", server.url() + "/show?slot=splash-9");
		SPUtils.put(activity, "FullscreenAdViewCreativeSource1", AdServer.SOURCE);
		AdTestSupport.Events events = new AdTestSupport.Events();
		FullscreenAdView splash = new FullscreenAdView(activity, "app-1", "splash-9", 320, 480);
		splash.setAdFullscreenListener(events);
		shadowOf(Looper.getMainLooper()).idle();
		// The listener gets failed and the view stays hidden, even though slot 1 holds an image.
		assertEquals("failed", events.last());
		assertEquals(View.GONE, splash.getVisibility());

		splash.getChildAt(0).performClick();
		// The tel: target is not opened, and no clicked event is recorded after failed.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("failed", events.last());
	}
}
