package com.teltara.AdView;

import static com.teltara.AdView.AdTestSupport.activity;
import static com.teltara.AdView.AdTestSupport.network;
import static com.teltara.AdView.AdTestSupport.server;
import static com.teltara.AdView.AdTestSupport.waitFor;

import android.app.Activity;
import android.net.ConnectivityManager;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerDownTest {

	@After
	public void serverBack() throws Exception {
		System.setProperty("teltara.server", server().url());
	}

	@Test
	public void eachViewReportsARequestThatCannotReachTheServer() throws Exception {
		Activity activity = activity();
		network(ConnectivityManager.TYPE_WIFI);
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("teltara.server", "http://127.0.0.1:" + closed.getLocalPort());
		}
		AdTestSupport.Events events = new AdTestSupport.Events();
		InterstitialAdView interstitial = new InterstitialAdView(activity, "app-1", "down-1", 300, 250);
		interstitial.setAdInterstitia(events);
		interstitial.loadInterstitialAdView();
		waitFor(() -> events.count("failed") == 1);
		new FullscreenAdView(activity, "app-1", "down-2", 320, 480).setAdFullscreenListener(events);
		waitFor(() -> events.count("failed") == 2);
		new BannerAdView(activity, "app-1", "down-3", 320, 50).setAdBannerListener(events);
		waitFor(() -> events.count("failed") == 3);
		new BannerAdViewRotate(activity, "app-1", "down-4", 320, 50).setAdBannerListener(events);
		waitFor(() -> events.count("failed") == 4);
		// AdView的请求错误是OnAdCancel（创建时已有一次）
		new AdView(activity, "app-1", "down-5", "Banner").setAdBannerListener(events);
		waitFor(() -> events.count("cancel") == 2);
	}
}
