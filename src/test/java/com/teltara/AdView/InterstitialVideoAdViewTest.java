package com.teltara.AdView;

import static com.teltara.AdView.AdTestSupport.activity;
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

import com.teltara.utils.FileUtil;
import com.teltara.utils.SPUtils;

import java.io.File;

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
		InterstitialVideoAdView ad = new InterstitialVideoAdView(activity, "app-1", "video-1", 320, 480);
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

		// 展示之后预加载下一个视频到第2个位置，第1个保留
		waitFor(() -> events.count("ready") == 2);
		assertEquals(2, SPUtils.get(activity, "AdInterViewVideoNum", 0));
		assertTrue(new File(FileUtil.getInterstitialVideoPath(2)).length() > 0);
		assertTrue(new File(video1).exists());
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
