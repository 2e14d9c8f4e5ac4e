package com.teltara.AdView;

import static com.teltara.AdView.AdTestSupport.activity;
import static com.teltara.AdView.AdTestSupport.answering;
import static com.teltara.AdView.AdTestSupport.back;
import static com.teltara.AdView.AdTestSupport.server;
import static com.teltara.AdView.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;
import com.teltara.utils.FileUtil;
import com.teltara.utils.SPUtils;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialVideoAdViewTest {

	@Test
	public void preloadsShowsTheVideoAndPreloadsTheNextSlot() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AdServer server = server();
		Activity activity = activity();
		AdTestSupport.Events events = new AdTestSupport.Events();
		InterstitialVideoAdView ad = new InterstitialVideoAdView(activity, "app-1", "video-1", 300, 480);
		ad.setInterstitialVideoAdListener(events);
		waitFor(() -> events.count("ready") == 1);
		assertTrue(ad.IsIntersitialAdReady());
		String video1 = FileUtil.getInterstitialVideoPath(1);
		assertTrue(new File(video1).length() > 0);
		assertEquals(1, SPUtils.get(activity, "AdInterViewVideoNum", 0));
		assertEquals(server.url() + "/landing?slot=video-1", SPUtils.get(activity, "AdInterViewClickUrl1", ""));

		// 宿主提供视频第一帧（Robolectric不解码视频）
		ShadowMediaMetadataRetriever.addFrame(video1, 1L, Bitmap.createBitmap(160, 96, Bitmap.Config.ARGB_8888));
		ad.showIntersitialAd(activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		VideoView video = (VideoView) layout.getChildAt(0);
		ShadowVideoView shadowVideo = shadowOf(video);
		assertEquals(video1, shadowVideo.getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
		waitFor(() -> server.impressions.getOrDefault("video-1", 0) == 1);

		// 关闭按钮显示剩余时间
		shadowVideo.setDuration(5000);
		video.seekTo(2000);
		TextView close = (TextView) layout.getChildAt(2);
		waitFor(() -> close.getText().toString().equals("关闭(3)"));

		layout.getChildAt(5).performClick();
		assertFalse(video.isPlaying());
		layout.getChildAt(5).performClick();
		assertTrue(video.isPlaying());

		layout.getChildAt(1).performClick();
		assertEquals("clicked", events.last());
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(server.url() + "/landing?slot=video-1", browser.getDataString());

		close.performClick();
		assertFalse(dialog.isShowing());
		assertEquals("cancel", events.last());
		// 关闭后刷新剩余时间的线程结束
		waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().startsWith(InterstitialVideoAdView.VideoDialog.class.getName()))));

		// 展示之后预加载下一个视频到第2个位置，第1个保留
		waitFor(() -> events.count("ready") == 2);
		assertEquals(2, SPUtils.get(activity, "AdInterViewVideoNum", 0));
		assertTrue(new File(FileUtil.getInterstitialVideoPath(2)).length() > 0);
		assertTrue(new File(video1).exists());
		String next = server.requests.stream().filter(r -> r.contains("\"video-1\"")).reduce((a, b) -> b).get();
		assertEquals(300, new JSONObject(next).getInt("width"));
	}

	@Test
	public void theShownVideoKeepsItsOwnTargetWhileTheNextOneLoads() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AdServer server = server();
		Activity activity = activity();
		// 上次储存的是另一个广告位的视频
		String video1 = FileUtil.getInterstitialVideoPath(1);
		new File(video1).createNewFile();
		ShadowMediaMetadataRetriever.addFrame(video1, 1L, Bitmap.createBitmap(160, 96, Bitmap.Config.ARGB_8888));
		SPUtils.put(activity, "AdInterViewVideoNum", 1);
		SPUtils.put(activity, "AdInterViewClickUrl1", server.url() + "/landing?slot=video-0");
		SPUtils.put(activity, "AdInterViewShowUrl1", server.url() + "/show?slot=video-0");
		// 下一个广告的回答等到视频展示之后
		CountDownLatch shown = new CountDownLatch(1);
		HttpServer answering = answering("{\"creativeUrl\":\"" + server.url() + "/creative?video=1&slot=video-3\",\"showUrl\":\"\",\"targetUrl\":\""
				+ server.url() + "/landing?slot=video-3\",\"creativeSource\":\"\"}", shown);
		try {
			AdTestSupport.Events events = new AdTestSupport.Events();
			InterstitialVideoAdView ad = new InterstitialVideoAdView(activity, "app-1", "video-3", 300, 480);
			ad.setInterstitialVideoAdListener(events);
			ad.showIntersitialAd(activity);
			shown.countDown();
			waitFor(() -> events.count("ready") == 1 && server.impressions.getOrDefault("video-0", 0) == 1);
			ViewGroup layout = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
			layout.getChildAt(1).performClick();
			assertEquals(server.url() + "/landing?slot=video-0", shadowOf(activity).getNextStartedActivity().getDataString());
			layout.getChildAt(2).performClick();
		} finally {
			back(answering);
		}
	}

	@Test
	public void withNothingStoredShowAndThePreloadGiveOnAdFailed() throws Exception {
		// 没有外部存储：预加载存不下视频
		Activity activity = activity();
		AdTestSupport.Events events = new AdTestSupport.Events();
		InterstitialVideoAdView ad = new InterstitialVideoAdView(activity, "app-1", "video-2", 320, 480);
		ad.setInterstitialVideoAdListener(events);
		ad.showIntersitialAd(activity);
		assertEquals("failed", events.last());
		waitFor(() -> events.count("failed") == 2);
		assertEquals(0, SPUtils.get(activity, "AdInterViewVideoNum", 0));
	}
}
