/*
 * Tests InterstitialAdView through load, show in a dialog, close and reload, using the test server
 * and an alternative server. Loading must send the configured click-type arrays in the request
 * JSON and report ready. Showing sizes the creative to 80% of screen width at 15:9 and reports an
 * impression, and both closing and clicking the creative dismiss the dialog and start the next
 * load. A refused request reports failed.
 */
package com.teltara.AdView;

import static com.teltara.AdView.AdTestSupport.activity;
import static com.teltara.AdView.AdTestSupport.answering;
import static com.teltara.AdView.AdTestSupport.back;
import static com.teltara.AdView.AdTestSupport.requestsFor;
import static com.teltara.AdView.AdTestSupport.server;
import static com.teltara.AdView.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdViewTest {

	@Test
	public void loadsShowsClosesAndLoadsAgain() throws Exception {
		AdServer server = server();
		Activity activity = activity();
		AdTestSupport.Events events = new AdTestSupport.Events();
		InterstitialAdView ad = new InterstitialAdView(activity, "app-1", "inter-1", 300, 250);
		ad.setAdInterstitia(events);
		// These arrays appear in the request JSON as adClickType and adClickNotAllowType.
		ad.setAdClickType(new Integer[] {1, 2});
		ad.setAdClickNotAllowType(new Integer[] {3});
		ad.loadInterstitialAdView();
		waitFor(() -> events.count("ready") == 1);
		assertTrue(ad.IsIntersitialAdReady());
		// Picks the first recorded request that mentions inter-1 and parses it.
		JSONObject request = new JSONObject(server.requests.stream().filter(r -> r.contains("\"inter-1\"")).findFirst().get());
		assertEquals("[1,2]", request.getJSONArray("adClickType").toString());
		assertEquals("[3]", request.getJSONArray("adClickNotAllowType").toString());

		ad.showIntersitialAd(activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ViewGroup layout = (ViewGroup) dialog.findViewById(android.R.id.content);
		// The dialog's content frame holds one layout, with the creative at child 0, the close
		// button at 1 and the source text at 3.
		layout = (ViewGroup) layout.getChildAt(0);
		// 宽为屏幕的80%，宽高比15:9
		int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		Bitmap creative = ((BitmapDrawable) layout.getChildAt(0).getBackground()).getBitmap();
		assertEquals((int) (screenWidth * 0.8), creative.getWidth());
		// The integer division comes first: on a 480 px screen the width is 384, and the height is
		// 480 / 15 * 9 = 288 times 0.8, cast to 230.
		assertEquals((int) (screenWidth / 15 * 9 * 0.8), creative.getHeight());
		assertEquals("关闭", ((TextView) layout.getChildAt(1)).getText().toString());
		assertEquals(AdServer.SOURCE, ((TextView) layout.getChildAt(3)).getText().toString());
		waitFor(() -> server.impressions.getOrDefault("inter-1", 0) == 1);

		layout.getChildAt(1).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("cancel", events.last());
		// Closing starts the next load, seen as a second request for the slot.
		waitFor(() -> requestsFor(server, "inter-1") == 2);

		ad.showIntersitialAd(activity);
		dialog = ShadowDialog.getLatestDialog();
		((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("clicked", events.last());
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(server.url() + "/landing?slot=inter-1", browser.getDataString());
		// Clicking the creative also triggers a reload, seen as the third request.
		waitFor(() -> requestsFor(server, "inter-1") == 3);

		// 另一个实例也收到OnAdReady；回答的targetUrl是JSON null时点击不打开它
		HttpServer answering = answering("{\"creativeUrl\":\"" + server.url() + "/creative?slot=inter-2&w=300&h=250\",\"showUrl\":\"\","
				+ "\"targetUrl\":null,\"creativeSource\":null}", new CountDownLatch(0));
		try {
			InterstitialAdView other = new InterstitialAdView(activity, "app-1", "inter-2", 300, 250);
			other.setAdInterstitia(events);
			other.loadInterstitialAdView();
			waitFor(() -> events.count("ready") == 2);
			other.showIntersitialAd(activity);
			dialog = ShadowDialog.getLatestDialog();
			((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
			assertEquals("clicked", events.last());
			// A null target still reports clicked but starts no activity.
			assertNull(shadowOf(activity).getNextStartedActivity());
		} finally {
			back(answering);
		}
	}

	@Test
	public void aRefusedRequestGivesOnAdFailed() throws Exception {
		AdTestSupport.Events events = new AdTestSupport.Events();
		Activity activity = activity();
		InterstitialAdView ad = new InterstitialAdView(activity, "app-1", "", 300, 250);
		ad.setAdInterstitia(events);
		// 之后创建的实例不改变它的广告位
		new InterstitialAdView(activity, "app-1", "inter-3", 300, 250);
		ad.loadInterstitialAdView();
		// Polls until the empty-slot refusal arrives as failed.
		waitFor(() -> events.count("failed") == 1);
	}
}
