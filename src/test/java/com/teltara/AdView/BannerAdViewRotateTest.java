/*
 * Creates two BannerAdViewRotate instances with different ad heights and checks that each shows
 * its own fetched creative, scaled to screen width with the height kept in proportion, together
 * with the creative source text and without an early cancel.
 */
package com.teltara.AdView;

import static com.teltara.AdView.AdTestSupport.activity;
import static com.teltara.AdView.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class BannerAdViewRotateTest {

	@Test
	public void eachNewInstanceShowsTheCreativeItFetched() throws Exception {
		Activity activity = activity();
		int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		int[] heights = {50, 100};
		for (int i = 0; i < heights.length; i++) {
			AdTestSupport.Events events = new AdTestSupport.Events();
			BannerAdViewRotate banner = new BannerAdViewRotate(activity, "app-1", "rotate-" + i, 320, heights[i]);
			banner.setAdBannerListener(events);
			// Replacing the content view on each round puts the new instance on screen.
			activity.setContentView(banner);
			waitFor(() -> events.count("ready") == 1);
			assertEquals(0, events.count("cancel"));
			Bitmap creative = ((BitmapDrawable) banner.getChildAt(0).getBackground()).getBitmap();
			assertEquals(screenWidth, creative.getWidth());
			// Height scales with width: on a 480 px screen, a 320 x 100 creative becomes 480 x
			// 150.
			assertEquals(screenWidth * heights[i] / 320, creative.getHeight());
			assertEquals(AdServer.SOURCE, ((android.widget.TextView) banner.getChildAt(3)).getText().toString());
		}
	}
}
