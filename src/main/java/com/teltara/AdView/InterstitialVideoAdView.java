/*
 * Fetches a full-screen video ad, caches it on disk and plays it in a dialog. The constructor
 * restores the last cached slot number and that slot's click, show and source strings from
 * SPUtils, then starts loadInterstitialVideoAdView unless a download is already running. That
 * method builds a JSON request from PreLoad's bean and posts it on a background thread. The
 * reply's video is saved into one of three numbered slots, and the result is reported to the
 * listener through mHandler. showIntersitialAd opens a VideoDialog for the current videoPath and
 * then starts the next preload; isDownload, ready and bean are static, so every instance in the
 * process shares them.
 */
package com.teltara.AdView;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.teltara.Listener.InterstitialVideoAdListener;
import com.teltara.bean.AdRequestBean;
import com.teltara.ui.RoundTextView;
import com.teltara.utils.FileUtil;
import com.teltara.utils.L;
import com.teltara.utils.PreLoad;
import com.teltara.utils.SPUtils;
import com.teltara.utils.WebUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 插屏视频广告
 */
public class InterstitialVideoAdView {
	private InterstitialVideoAdListener callBack;
	private ImageView imageView;
	private Activity context;
	private String slotId = "";
	private String appId = "";
	/**
	 * Shared guard against overlapping requests: set before a request starts and cleared by the
	 * request thread on success, on a non-200 status or on an exception.
	 */
	private static boolean isDownload = false;
	/**
	 * Becomes true when a cached slot is restored or a download finishes; nothing shown sets it
	 * back to false.
	 */
	private static boolean ready = false;
	private int width;
	private int height;
	// 视频
	private String AdInterViewVideourl;
	public String imgtracking;
	public URL url;
	protected String AdInterViewShowUrl;
	public String AdInterViewClickUrl;
	private String mUrl;
	/**
	 * Slot the current download writes into, picked from num by the rotation in
	 * loadInterstitialVideoAdView.
	 */
	private int saveNum;
	private Bitmap bitmap;
	private static AdRequestBean bean;
	private Integer mWidth; // 屏幕宽度
	/**
	 * Slot of the most recent completed video, 1 to 3; 0 means nothing has been saved yet.
	 */
	private int num;
	/**
	 * Stays empty until a slot is known; showIntersitialAd treats an empty path as no ad.
	 */
	private String videoPath = "";
	private String AdInterViewCreativeSource;
	
	public void setInterstitialVideoAdListener(
			InterstitialVideoAdListener CallBack) {
		callBack = CallBack;
	}

	// 构造函数进行请求配置包括：尺寸
	public InterstitialVideoAdView(Activity context, String appId,
			String slotId, int width, int height) {
		this.context = context;
		this.slotId = slotId;
		this.appId = appId;
		this.width = width;
		this.height = height;
		
		// The cast relies on the stored value being an Integer, as written at the end of a
		// successful download.
		num = (Integer) SPUtils.get(context, "AdInterViewVideoNum",0);
		L.i("获取AdInterViewVideoNum",String.valueOf(num));
		// With num 2, for example, videoPath points at slot 2's file and the three strings are
		// read with suffix 2, so the restored click target belongs to the restored video.
		if(num!=0){
			videoPath = FileUtil.getInterstitialVideoPath(num);
			AdInterViewClickUrl = (String) SPUtils.get(context, "AdInterViewClickUrl"+num,"");
			AdInterViewShowUrl = (String) SPUtils.get(context, "AdInterViewShowUrl"+num, "");
			AdInterViewCreativeSource = (String) SPUtils.get(context, "AdInterViewCreativeSource"+num,"");
			ready = true;
			L.i("获取path",videoPath);
			L.i("获取AdInterViewClickUrl",AdInterViewClickUrl);
			L.i("获取AdInterViewShowUrl",AdInterViewShowUrl);
			L.i("获取AdInterViewCreativeSource",AdInterViewCreativeSource);
		}
		
		// Because isDownload is static, a second instance created while another is loading does
		// not send its own request.
		if (!isDownload) {
				loadInterstitialVideoAdView();
		}
	}

	/**
	 * 预加载视频广告
	 */
	public void loadInterstitialVideoAdView() {
		L.i("预加载视频广告");
		if (isDownload) {
			L.i("加载广告中");
			return;
		}
		// Set before the request is built so a re-entrant call hits the early return above.
		isDownload = true;
		// 获取请求信息
		PreLoad load = new PreLoad();
		bean = load.preLoad(context, slotId, appId, width, height);
		// 广告视频 创意类型是3
		bean.creativeType = 3;
		mWidth = bean.screenWidth;
		
		// Field read later by the request thread; it is fully filled before that thread starts.
		json = new JSONObject();
		try {
			json.put("version", bean.version);
			json.put("bid", bean.bid);
			json.put("ip", bean.ip);
			json.put("slotId", bean.slotId);
			json.put("userAgent", bean.userAgent);
			json.put("adSlotType", bean.adSlotType);
			json.put("packageName", bean.packageName);
			json.put("appName", bean.appName);
			json.put("wirelessNetworkType", bean.wirelessNetworkType);
			json.put("carrierId", bean.carrierId);
			json.put("platform", bean.platform);
			json.put("osVersion", bean.osVersion);
			json.put("wma", bean.wma);
			json.put("imsi", bean.imsi);
			json.put("imei", bean.imei);
			json.put("aid", bean.aid);
			json.put("udid", bean.udid);
			json.put("brand", bean.brand);
			json.put("model", bean.model);
			json.put("screenWidth", bean.screenWidth);
			json.put("screenHeight", bean.screenHeight);
			json.put("width", bean.width);
			json.put("height", bean.height);
			json.put("creativeType", bean.creativeType);
			json.put("timeZone", bean.timeZone);
			json.put("currentTime", bean.currentTime);
			json.put("standard", bean.standard);
			json.put("latitude", bean.latitude);
			json.put("longitude", bean.longitude);
			json.put("uuid", bean.uuid);
			json.put("cell", bean.cell);
			json.put("appId", bean.appId);

		} catch (JSONException e1) {
			// A failing put skips the remaining fields, and the partly filled object is still sent
			// below.
			e1.printStackTrace();
		}

		if (WebUtil.isNetworkAvailable(context)) {
			// 保存数据，并且删除视频
			switch (num) {
			case 0:
				saveNum = 1;
				for(int i=1;i<4;i++){
					String file = FileUtil.getInterstitialVideoPath(i);
					// A null path from FileUtil means there is nothing to delete for that slot.
					if(file!=null){
						File videoFile = new File(file);
						videoFile.delete();
					}
				}
				break;
			case 1:
				saveNum = 2;
				String file = FileUtil.getInterstitialVideoPath(3);
				if(file!=null){
					File videoFile = new File(file);
					videoFile.delete();
				}
				break;
			case 2:
				saveNum = 3;
				String file1 = FileUtil.getInterstitialVideoPath(1);
				if(file1!=null){
					File videoFile = new File(file1);
					videoFile.delete();
				}
				break;
			case 3:
				saveNum = 1;
				String file2 = FileUtil.getInterstitialVideoPath(2);
				if(file2!=null){
					File videoFile = new File(file2);
					videoFile.delete();
				}
				break;

			default:
				break;
			}
		
			// Blocking HTTP work stays off the calling thread; the outcome returns through
			// mHandler as message 2 (ready) or 4 (failed).
			new Thread() {

				public void run() {
					try {
						// 网络访问
						/* 建立HTTP Post联机 */
						String uriAPI = WebUtil.getServerUrl("https://ssp.adserver.example/DSPManager/bidding/ssp/process");// 服务器URL
						HttpPost httppost = new HttpPost(uriAPI);
						httppost.setEntity(new StringEntity(json.toString()));
						L.i("请求体json",json.toString());
						HttpResponse httpResponse = new DefaultHttpClient()
								.execute(httppost);

						String strResult = null;
						L.i("POST返回字符串", strResult + "");
						if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							// 读取并显示经由HttpResponse传回来的字符串结果
							strResult = EntityUtils
									.toString(httpResponse.getEntity());
							L.i("POST返回字符串", strResult + "");
								
							if (strResult == null) {
								// 请求网络失败
								L.i("strResult",strResult + "");
								return;
							}
							// getString throws if any of the four keys is missing; the catch below
							// then clears isDownload and sends message 4.
							JSONObject js = new JSONObject(strResult);
							AdInterViewVideourl = js.getString("creativeUrl");
							String showUrl = js.getString("showUrl");
							String clickUrl = js.getString("targetUrl");
							String creativeSource = js.getString("creativeSource");
							// The new strings go under saveNum before the video is saved, but the
							// stored slot number changes only after the save call returns. If the
							// request fails before that point, the previous slot stays active.
							SPUtils.put(context, "AdInterViewClickUrl"+saveNum, clickUrl);
							SPUtils.put(context, "AdInterViewShowUrl"+saveNum, showUrl);
							SPUtils.put(context, "AdInterViewCreativeSource"+saveNum, creativeSource);
							L.i("SPUtils","SPUtils储存成功");
							L.i("AdInterViewClickUrl"+saveNum,clickUrl);
							L.i("AdInterViewShowUrl"+saveNum,showUrl);
							L.i("AdInterViewCreativeSource"+saveNum,creativeSource);
								
							L.i("--videourl--", AdInterViewVideourl);
							if (AdInterViewVideourl == null) {
								L.e("videourl", "videourl==null");
								return;
							}
							// The order matters: num, videoPath and the in-memory strings switch
							// to saveNum only after this call returns.
							FileUtil.saveInterstitialVideo(context, AdInterViewVideourl,saveNum);
							SPUtils.put(context, "AdInterViewVideoNum", saveNum);
							num = saveNum;
							videoPath = FileUtil.getInterstitialVideoPath(num);
							// 视频存好后才换成新广告的地址，之前的视频仍配它自己的地址
							AdInterViewClickUrl = clickUrl;
							AdInterViewShowUrl = showUrl;
							AdInterViewCreativeSource = creativeSource;
							ready = true;
							// Cleared before the ready message so the listener's OnAdReady can
							// start another load at once.
							isDownload = false;
							mHandler.sendEmptyMessage(2);
						} else {
							// A non-200 status changes no stored state and reports OnAdFailed.
							isDownload = false;
							L.e("POST错误码", httpResponse.getStatusLine()+"");
							mHandler.sendEmptyMessage(4);
						}

					} catch (Exception e) {
						isDownload = false;
						L.e("POST错误码", "无广告信息");
						mHandler.sendEmptyMessage(4);
						e.printStackTrace();
					}
				}

			}.start();
		} else {
			// 网络不可用
			if (callBack != null) {
				// Without a network, the failure is reported directly on the caller's thread
				// instead of through mHandler.
				callBack.OnAdFailed();
			}
		}

	}

	// 广告是否准备好
	public boolean IsIntersitialAdReady() {
		return ready;

	}

	
	
	/**
	 * Request body shared with the worker thread and rebuilt on each load.
	 */
	private JSONObject json;


	// 展示全屏广告
	public void showIntersitialAd(Activity context) {
		// 视频准备好
		if ("".equals(videoPath)) {
			if (callBack != null) {
				callBack.OnAdFailed();
			}
			return;
		}
		// 创建dialog
		VideoDialog dialog = new VideoDialog(context);
		dialog.show();
		//展示之后，预加载视频广告，以备下次使用
		loadInterstitialVideoAdView();

	}

	// 广告加载结果回调
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				if (callBack != null) {
					callBack.OnAdReady();
				} else {
					L.i("--callBack--", "callBack=null");
				}

				break;
			case 3:
				if (callBack != null) {
					callBack.OnAdReady();
				}
				break;

			case 4:
				if (callBack != null) {
					callBack.OnAdFailed();
				}
				break;
			}
		}
	};

	// 视频广告dialog
	public class VideoDialog extends Dialog {
		private Activity context;
		private VideoView video;
		private String title;
		private String confirmButtonText;
		private String cacelButtonText;
		// 本次展示的广告的地址，展示中预加载完下一个广告也不变
		private String clickUrl = AdInterViewClickUrl;
		private String showUrl = AdInterViewShowUrl;

		public VideoDialog(Activity context) {
			super(context);
			this.context = context;
			// The title feature must be requested before setContentView in onCreate.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		protected void onCreate(Bundle savedInstanceState) {
			RelativeLayout layout = new RelativeLayout(context);
			setContentView(layout);
			setCanceledOnTouchOutside(false);

			video = new VideoView(context);
			layout.addView(video, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// Without a path, only the blank video view is shown.
			if(("").equals(videoPath)){
				return;
			}
			Uri uri = Uri.parse(videoPath);
			video.setVideoURI(uri);
			video.start();
			// Transparent overlay spanning the whole layout that catches taps on the video. Views
			// added after it sit on top and keep their own clicks.
			ImageView im = new ImageView(context);
			RelativeLayout.LayoutParams pa = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			im.setAlpha(100);
			im.setLayoutParams(pa);
			im.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					L.i("点击");
					// Skips both a missing target and the literal text "null".
					if(clickUrl==null||"null".equals(clickUrl)){
						return;
					}
					 Uri uri = Uri.parse(clickUrl);  
					 Intent intentUrl = new Intent(Intent.ACTION_VIEW, uri);  
					 context.startActivity(intentUrl);
						if (callBack != null) {
							callBack.OnAdClicked();
						}				
			}});
			layout.addView(im);

			final RoundTextView closeButton = new RoundTextView(context);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.leftMargin = 10;
			params.topMargin = 10;
			closeButton.setLayoutParams(params);
			closeButton.setTextSize(15);
			closeButton.setTextColor(Color.parseColor("#FFFFFF"));
			closeButton.setText("关闭");
			closeButton.setSingleLine(true);
			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The listener hears OnAdCancel before the dialog is dismissed.
					if (callBack != null) {
						callBack.OnAdCancel();
					}
					VideoDialog.this.dismiss();
				}
			});
			layout.addView(closeButton);
			
			TextView gg3 = new TextView(context);
			RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			gg3.setLayoutParams(params3);
			gg3.setBackgroundColor(0x8C8C8C8C);
			gg3.setTextSize(8);
			gg3.setText("星云提供的广告");
			// A non-empty creative source from the server replaces the default label.
			if(AdInterViewCreativeSource!=null&&!("").equals(AdInterViewCreativeSource)){
				gg3.setText(AdInterViewCreativeSource);
			}
			gg3.setTextColor(Color.parseColor("#FFFFFF"));
			gg3.setSingleLine(true);
			layout.addView(gg3);
			
			
			TextView gg2 = new TextView(context);
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			gg2.setLayoutParams(params2);
			gg2.setBackgroundColor(0x8C8C8C8C);
			gg2.setTextSize(8);
			gg2.setTextColor(Color.parseColor("#FFFFFF"));
			gg2.setText("广告");
			gg2.setSingleLine(true);
			layout.addView(gg2);
			
			TextView pause = new TextView(context);
			RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params4.rightMargin = 10;
			params4.bottomMargin = 10;
			pause.setLayoutParams(params4);
			pause.setBackgroundColor(0x8C8C8C8C);
			pause.setTextSize(15);
			pause.setText("暂停");
			pause.setTextColor(Color.parseColor("#FFFFFF"));
			pause.setSingleLine(true);
			pause.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					L.i("点击");
					// One button toggles between pause and resume, based on the current playing
					// state.
					if(video.isPlaying()){
						video.pause();
					}else{
						video.start();
					}
					
				}
			});
			layout.addView(pause);
			Window dialogWindow = this.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			// Worked example: on a 1080 px wide screen with a 1280x720 first frame, dialogWidth is
			// 864 and scale is about 1.4815. That gives dialogHeight 486, so lp.height is
			// (int)(486*1.06) = 515.
			int width = context.getResources().getDisplayMetrics().widthPixels;
			MediaMetadataRetriever media=new MediaMetadataRetriever();  
			// Reads the local cached file to get a frame whose width and height set the window's
			// aspect ratio.
			media.setDataSource(videoPath);  
			Bitmap bitmap=media.getFrameAtTime();  
			
			L.e( "视频第一针信息", "宽="+bitmap.getWidth()+"  高="+ bitmap.getHeight());  
			// 按视频第一帧的宽高比计算窗口高度，宽度为屏幕的80%
			double dialogWidth = width*0.8;
			double scale = bitmap.getWidth()/dialogWidth;
			double dialogHeight = bitmap.getHeight()/scale;
			 lp.width = (int) dialogWidth;
			 lp.height = (int) (dialogHeight * 1.06);
			dialogWindow.setAttributes(lp);
			// Fires the show-tracking GET once per dialog creation; the response is ignored and
			// errors are only printed.
			new Thread() {
				public void run() {
					// Only values starting with http are requested.
					if(showUrl.startsWith("http")){
						HttpUriRequest httpGet = new HttpGet(showUrl);
	
						try {
							DefaultHttpClient httpClient = new DefaultHttpClient();
							httpClient.execute(httpGet);
	
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}.start(); 
			
			// 每秒刷新关闭按钮上的剩余时间
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					// The do-while sets the label once before checking isShowing. For example, a
					// duration of 15000 ms at position 4200 ms gives 10800/1000 = 10, shown as
					// 关闭(10).
					do {
						// VideoView and the button may only be touched on the UI thread, so each
						// update is posted there.
						context.runOnUiThread(new Runnable() {
							public void run() {
								int time = (video.getDuration() - video.getCurrentPosition()) / 1000;
								closeButton.setText("关闭(" + time + ")");
							}
						});
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} while (isShowing());// 关闭后结束
				}
			};
			Thread thread = new Thread(runnable);
			thread.start();

		}
	}

}
