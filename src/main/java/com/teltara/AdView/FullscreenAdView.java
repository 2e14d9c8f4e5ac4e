/*
 * Shows a full-screen splash ad inside a RelativeLayout, using an image, click link, show-tracking
 * link and source caption cached by an earlier run, while it fetches the next ad in the background
 * for a later launch. The constructor reads a slot counter from SPUtils. With 0 it only fetches;
 * otherwise it builds the image, skip label and captions from that slot, posts message 5, then
 * fetches. network posts the JSON built by loadingImage on a worker thread and stores the reply's
 * strings under a slot key. requestBitmap then downloads the image, scales it to screen width,
 * saves it and advances the counter. All visibility changes go through mHandler codes 2 to 6.
 */
package com.teltara.AdView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltara.Listener.AdFullscreenListener;
import com.teltara.bean.AdRequestBean;
import com.teltara.utils.FileUtil;
import com.teltara.utils.L;
import com.teltara.utils.PreLoad;
import com.teltara.utils.SPUtils;
import com.teltara.utils.WebUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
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

public class FullscreenAdView extends RelativeLayout {

	private TextView tv;
	/**
	 * Created with no Looper argument, so it binds to the thread that builds the view; worker
	 * threads post codes here instead of touching views. Code 3 is a close and 4 a failure; both
	 * run the listener callback and hide the view.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2: {
				ready = true;
				if (fullscreenCallBack != null) {
					fullscreenCallBack.OnAdReady();
				}
				// 读取图片到BitmapDrawable
				@SuppressWarnings("deprecation")
				Drawable bd = new BitmapDrawable(getResources(), bitmap);
				imageView.setBackgroundDrawable(bd);
				break;
			}
			case 3:// 关闭广告
				if (fullscreenCallBack != null) {
					fullscreenCallBack.OnAdCancel();
				}
				me.setVisibility(View.GONE);
				break;
			case 4: // 广告获取失败
				if (fullscreenCallBack != null) {
					fullscreenCallBack.OnAdFailed();
				}
				me.setVisibility(View.GONE);

				break;
			case 5: // 开屏广告打开，已在展示时不再开始倒计时
				// Show and shown-state requests both arrive as 5 (from init and from show), so the
				// visibility check keeps a second countdown from starting over the first one.
				if (WebUtil.isNetworkAvailable(context) && me.getVisibility() != View.VISIBLE) {
					ready = true;
					L.i("显示开屏广告");
					me.setVisibility(View.VISIBLE);
					// A tick every 200 ms keeps the skip label current; after msec ms the timer
					// posts 3 to close.
					new MyCountDownTimer(msec, 200).start();
				}

				break;
			case 6: // 开屏广告关闭
				ready = false;
				me.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};
	private String imgurl;
	private int width;
	private ImageView imageView;
	private Bitmap bitmap;
	private String FullscreenAdViewShowUrl;

	public String url;

	public String imgtracking;

	private JSONObject json;

	/**
	 * Static, so every instance reads and writes one flag: true at class load, set false by code 6
	 * and true by codes 2 and 5.
	 */
	private static boolean ready = true;

	private Context context;

	private String creativeSource;

	private AdFullscreenListener fullscreenCallBack;

	private FullscreenAdView me = null;

	private String mClickUrl;
	private String mShowUrl;
	protected HttpUriRequest httpGet;

	private static AdRequestBean bean;

	private Integer num;

	/**
	 * Static as well: the six-argument constructor overwrites it for all later instances, and the
	 * five-argument one reuses the last value set.
	 */
	private static int msec = 5000;// 默认值
	
	public void setAdFullscreenListener(AdFullscreenListener Listener) {
		fullscreenCallBack = Listener;
	}


	@SuppressWarnings("deprecation")
	public FullscreenAdView(Activity context, String appId, String slotId,
			int msec, int adWidth, int adHight) {
		super(context);
		this.context = context;
		FullscreenAdView.msec = msec;
		init(context, appId, slotId, adWidth, adHight);
		me = this;
	}

	public FullscreenAdView(Activity context, String appId, String slotId,
			int adWidth, int adHight) {
		super(context);
		this.context = context;
		init(context, appId, slotId, adWidth, adHight);
		me = this;
	}

	private void init(Activity context, String appId, String slotId,
			int adWidth, int adHight) {
		// Posted before any 5 that init may send; the handler runs them in order, so the view is
		// first hidden and marked not ready, then shown.
		mHandler.sendEmptyMessage(6);
		width = context.getApplicationContext().getResources()
				.getDisplayMetrics().widthPixels;
		imageView = new ImageView(context);
		// The counter names which cached slot to show: 0 means nothing cached yet, 1 to 3 pick the
		// key suffix and the FileUtil index.
		num = (Integer) SPUtils.get(context, "FullscreenAdViewNum", 0);
		Log.i("FullscreenAdViewNum", "" + num);// 打印

		if (num == 0) {
			L.i("首次启动");
			// On a first launch no child views are added and no 5 is sent, so the view stays empty
			// while the first ad is fetched and cached.
			loadingImage(context, appId, slotId, adWidth, adHight);

		} else {
			bitmap = FileUtil.getFullscreen(num);
			mClickUrl = (String) SPUtils.get(context, "FullscreenAdViewClickUrl"
					+ num, "");
			mShowUrl = (String) SPUtils.get(context, "FullscreenAdViewShowUrl"
					+ num, "");
			creativeSource = (String) SPUtils.get(context,
					"FullscreenAdViewCreativeSource" + num, "");
			FullscreenAdViewShowUrl = (String) SPUtils.get(context, "FullscreenAdViewShowUrl"
					+ num, "");
			Log.i("mClickUrl" + num, mClickUrl);// 打印
			Log.i("mShowUrl" + num, mShowUrl);// 打印
			Log.i("creativeSource" + num, creativeSource);// 打印
			Log.i("FullscreenAdViewShowUrl" + num, FullscreenAdViewShowUrl);// 打印

			// 本地缓存数据不完整
			if (bitmap == null || "".equals(mClickUrl) || "".equals(mShowUrl)
					|| "".equals(creativeSource) || "".equals(FullscreenAdViewShowUrl)) {

				// If any cached piece is missing, only a fresh fetch runs; the view gets no
				// children and is not shown on this launch.
				L.e("获取数据失败");
				loadingImage(context, appId, slotId, adWidth, adHight);

				return;
			}
			// 给控件注册一个点击事件
			imageView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					L.i("--clickUrl--", mClickUrl);
					// Opening needs a network and an http or https scheme; anything else is logged
					// and ignored without the click callback.
					if (WebUtil.isNetworkAvailable(context)) {
						Uri uri = Uri.parse(mClickUrl);
						if (!isWebUri(uri)) {
							L.e("--clickUrl--", mClickUrl);
							return;
						}
						Intent intentUrl = new Intent(Intent.ACTION_VIEW, uri);
						intentUrl.addCategory(Intent.CATEGORY_BROWSABLE);
						context.startActivity(intentUrl);
						if (fullscreenCallBack != null) {
							fullscreenCallBack.OnAdClicked();
						}
					}

				}
			});
			// 读取图片到Drawable
			@SuppressWarnings("deprecation")
			Drawable bd = new BitmapDrawable(getResources(), bitmap);
			imageView.setBackgroundDrawable(bd);
			addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));

			tv = new TextView(context);
			LayoutParams params = new LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			// Margins are in pixels and push the skip label below the top-right corner, where the
			// source caption sits with no margin.
			params.topMargin = 60;
			params.rightMargin = 20;
			tv.setLayoutParams(params);
			tv.setBackgroundColor(0x55777777);
			tv.setTextSize(15);
			tv.setTextColor(Color.parseColor("#FFFFFF"));
			tv.setSingleLine(true);
			tv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mHandler.sendEmptyMessage(3);

				}
			});
			addView(tv);

			TextView gg2 = new TextView(context);
			LayoutParams params2 = new LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			gg2.setLayoutParams(params2);
			gg2.setBackgroundColor(0x8C8C8C8C);
			gg2.setTextSize(8);
			gg2.setTextColor(Color.parseColor("#FFFFFF"));
			gg2.setText("广告");
			gg2.setSingleLine(true);
			addView(gg2);

			TextView gg3 = new TextView(context);
			LayoutParams params3 = new LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params3.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			gg3.setLayoutParams(params3);
			gg3.setBackgroundColor(0x8C8C8C8C);
			gg3.setTextSize(8);
			gg3.setTextColor(Color.parseColor("#FFFFFF"));
			gg3.setText(creativeSource);
			gg3.setSingleLine(true);
			addView(gg3);

			L.v("展示");
			// The cached ad is shown first; the fetch that follows only refills a slot for a later
			// launch.
			mHandler.sendEmptyMessage(5);
			loadingImage(context, appId, slotId, adWidth, adHight);

		}

	}

	private void loadingImage(Context context, final String appId,
			final String slotId, int adWidth, int adHight) {
		// The bean's fields are copied into the shared json field that the network thread later
		// sends; creativeType is forced to 1 before it is serialised.
		bean = new PreLoad().preLoad(context, slotId, appId, adWidth, adHight);
		bean.creativeType = 1;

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
			// A JSONException is only logged, so the request still goes out with whatever keys
			// were added before the failure.
			e1.printStackTrace();
		}
		network(context);
	}

	private void network(final Context context) {
		// Requests go out only on Wi-Fi. Every failure path posts 4, which hides the view even
		// while a cached ad from this launch is on screen.
		if (WebUtil.isWifiAvailable(context)) {
			new Thread() // 发送网络请求
			{
				@Override
				public void run() {
					try {

						 String uriAPI =
						 WebUtil.getServerUrl("https://ssp.adserver.example/DSPManager/bidding/ssp/process");

						HttpPost httppost = new HttpPost(uriAPI); // 设置参数
						httppost.setEntity(new StringEntity(json.toString()));
						L.i("请求体json", json.toString());
						HttpResponse httpResponse = new DefaultHttpClient().execute(httppost); // 获取返回的数据
						// 得到应答的字符串，这也是一个 JSON 格式保存的数据
						if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							HttpEntity entity = httpResponse.getEntity();

							String strResult = EntityUtils.toString(entity);
							// An empty or null body counts as a failed fetch.
							if (strResult == null || strResult.isEmpty()) {
								mHandler.sendEmptyMessage(4);
								L.i("-----strResult为空-----" + "'" + strResult + "'");
							} else {
								JSONObject js = new JSONObject(strResult);
								L.i("strResult返回值", strResult);
								// getString throws on a missing key, and the catch below turns
								// that into failure code 4.
								imgurl = js.getString("creativeUrl");
								String showUrl = js.getString("showUrl");
								String clickUrl = js.getString("targetUrl");
								String creativeSource = js.getString("creativeSource");
								// 保存数据
								switch (num) {
								case 0:
									SPUtils.put(context, "FullscreenAdViewClickUrl1",
											clickUrl);
									SPUtils.put(context, "FullscreenAdViewShowUrl1",
											showUrl);
									SPUtils.put(context,
											"FullscreenAdViewCreativeSource1",
											creativeSource);
									break;
								case 1:
									SPUtils.put(context, "FullscreenAdViewClickUrl2",
											clickUrl);
									SPUtils.put(context, "FullscreenAdViewShowUrl2",
											showUrl);
									SPUtils.put(context,
											"FullscreenAdViewCreativeSource2",
											creativeSource);
									break;
								case 2:
									SPUtils.put(context, "FullscreenAdViewClickUrl3",
											clickUrl);
									SPUtils.put(context, "FullscreenAdViewShowUrl3",
											showUrl);
									SPUtils.put(context,
											"FullscreenAdViewCreativeSource3",
											creativeSource);
									break;
								case 3:
									SPUtils.put(context, "FullscreenAdViewClickUrl1",
											clickUrl);
									SPUtils.put(context, "FullscreenAdViewShowUrl1",
											showUrl);
									SPUtils.put(context,
											"FullscreenAdViewCreativeSource1",
											creativeSource);
									break;

								default:
									break;
								}
								L.i("SPUtils", "SPUtils储存成功");
								L.i("--showUrl--" + num, showUrl);
								L.i("--clickUrl--" + num, clickUrl);
								L.i("--imgurl--" + num, imgurl);
								// The strings are stored before the image is fetched, so a failed
								// download leaves new strings beside an unchanged counter.
								new requestBitmap().start();
							}

						} else {
							L.e("POST错误码",
									httpResponse.getStatusLine().toString());
							mHandler.sendEmptyMessage(4);

						}

					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(4);
					}
				}

			}.start();
		} else {
			mHandler.sendEmptyMessage(4);

		}

	}

	class requestBitmap extends Thread {
		public void run() {

			try {
				// A null imgurl ends the thread quietly, with no failure message.
				if (imgurl == null) {
					L.e("imgurl", "imgurl==null");
					return;
				}
				// 开始请求图片了
				URL url = new URL(imgurl);
				URLConnection connection = url.openConnection();// 先建立一个连接
				HttpURLConnection httpConnection = (HttpURLConnection) connection;
				int responseCode = httpConnection.getResponseCode();// 获得连接的返回值
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream stream = httpConnection.getInputStream();
					// decodeStream returns null for undecodable data; resizeImage then throws on
					// it and the catch posts 4.
					bitmap = BitmapFactory.decodeStream(stream);

					bitmap = resizeImage(bitmap, width);
					L.i("--bitmap--", "成功获取bitmap");

					// The image goes to FileUtil index num and the counter steps 0 to 1, 1 to 2, 2
					// to 3 and 3 back to 1, so slot 1 is rewritten every third fetch after the
					// first.
					switch (num) {
					case 0:
						FileUtil.saveFullscreen(bitmap, 0);
						SPUtils.put(context, "FullscreenAdViewNum", 1);
						break;
					case 1:
						FileUtil.saveFullscreen(bitmap, 1);
						SPUtils.put(context, "FullscreenAdViewNum", 2);
						break;
					case 2:
						FileUtil.saveFullscreen(bitmap, 2);
						SPUtils.put(context, "FullscreenAdViewNum", 3);
						break;
					case 3:
						FileUtil.saveFullscreen(bitmap, 3);
						SPUtils.put(context, "FullscreenAdViewNum", 1);
						break;

					default:
						break;
					}
					L.i("本地化图片", "图片储存成功");

				} else {
					L.e("获取图片失败", "获取图片失败，返回码:" + responseCode);
					mHandler.sendEmptyMessage(4);
					return;// 退出当前线程
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(4);
			}
		}
	}

	/**
	 * getScheme is null for a link without a scheme, and equalsIgnoreCase(null) is false, so such
	 * links are rejected.
	 */
	private static boolean isWebUri(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equalsIgnoreCase(scheme)
				|| "https".equalsIgnoreCase(scheme);
	}

	public static Bitmap resizeImage(Bitmap bitmap, int screenWidth) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// 设置想要的大小
		int newWidth = screenWidth;
		// The height keeps the aspect ratio, with integer arithmetic that truncates. For a
		// 1080-pixel screen and a 720 by 1280 image, newHeight is 1080 * 1280 / 720 = 1920, and
		// both scales are 1.5. A zero-width bitmap would divide by zero here.
		int newHeight = screenWidth * height / width;
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		Bitmap newbm = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,
				true);
		return newbm;
	}
	
	class MyCountDownTimer extends CountDownTimer {
		/*
		 * 参数1：要运行的毫秒 参数2：多长时间触发一次onTick回调，单位是毫秒
		 */
		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			mHandler.sendEmptyMessage(3);

		}

		@Override
		public void onTick(long millisUntilFinished) {
			// 更新跳过按钮的倒计时
			if (tv != null) {
				// Integer division shows whole seconds left: 4999 ms becomes 4, so a 5000 ms
				// countdown never shows 5.
				tv.setText("跳过(" + millisUntilFinished / 1000 + ")");
			}
		}
	}

	/**
	 * Reads the static flag, so it reports the last state set by any instance, not only by this
	 * one.
	 */
	public boolean IsFullscreenAdReady() {
		return ready;
	}

	/*
	 * 展示广告之前可以先调用IsFullscreenAdReady()判断广告是否准备好。
	 */

	public void show(Activity activity) { // 展示

		// When not ready the call does nothing: the view is not attached and no show-tracking
		// request is sent.
		if (ready) {

			// 加载view
			activity.addContentView(this, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			// Attaching first lets code 5 make the now-attached view visible and start the
			// countdown.
			mHandler.sendEmptyMessage(5);

			new Thread() // 发送网络请求
			{
				@Override
				public void run() {
					// 展示统计
					if (mShowUrl != null && mShowUrl.startsWith("http")) {
						httpGet = new HttpGet(mShowUrl);
						try {
							new DefaultHttpClient().execute(httpGet);
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}.start();

		}

	}
}
