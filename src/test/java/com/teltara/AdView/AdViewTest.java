package com.teltara.AdView;

import static com.teltara.AdView.AdTestSupport.activity;
import static com.teltara.AdView.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import java.time.Duration;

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
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("cancel", banner.last());
		assertEquals("cancel", fullscreen.last());

		adView.getChildAt(0).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().endsWith("/landing?slot=adview-1"));
	}

	@Test
	public void anUnknownModeToastsAndTheAppNameIsTheHostsLabel() throws Exception {
		Activity activity = activity();
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.nonLocalizedLabel = "示例应用";
		new AdView(activity, "app-1", "adview-2", "Splash");
		assertEquals("模式错误", ShadowToast.getTextOfLatestToast());
		assertEquals("示例应用", AdView.getApplicationName());
	}
}
