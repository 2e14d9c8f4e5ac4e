/*
 * Shows one banner ad inside a RelativeLayout. Construction builds an image, a close label, an ad
 * badge and a source label, then posts the device and slot data as JSON to the ad server on a
 * background thread. The reply gives the image, click and impression URLs. Worker threads never
 * touch views: they set fields and send message 2 (ready), 3 (close) or 4 (failed) to mHandler,
 * which updates the views and calls the listener on the UI thread. A countdown timer starts once
 * the ad is shown, and the close label stops it.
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
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltara.Listener.AdBannerListener;
import com.teltara.bean.AdRequestBean;
import com.teltara.utils.L;
import com.teltara.utils.MyCountDownTimer;
import com.teltara.utils.PreLoad;
import com.teltara.utils.WebUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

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

public class BannerAdView extends RelativeLayout {

	private String imgurl;
	public String clickUrl;
	public URL url;
	private AdBannerListener callBack;
	private CountDownTimer countTime;
	private TextView tv;
	private Bitmap bitmap;
	private int width;
	private int height;
	private BannerAdView adView;
	/**
	 * Static, so every BannerAdView shares it, and each new instance overwrites it.
	 */
	private static Context context;
	protected String creativeSource;
	private String showUrl;
	public String imgtracking;
	/**
	 * Static and reassigned by each loadingBanner call, so the last view built sets the size used
	 * for scaling.
	 */
	private static AdRequestBean bean;
	private String mUrl;
	/**
	 * Static countdown length in milliseconds, 5000 by default; only the constructor that takes
	 * msec changes it, and the value then holds for all later instances.
	 */
	private static int msec=5000;

	// 设置广告回调
	public void setAdBannerListener(AdBannerListener Listener) {
		callBack = Listener;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the view, so UI
	 * changes and listener calls made from the load thread run there.
	 */
	Handler mHandler = new Handler() {
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				// 获取到了banner内容时
				Drawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
				imageView.setBackgroundDrawable(bitmapDrawable);
				// Checks for both a missing value and the literal text null, since either can
				// arrive in the reply's creativeSource field.
				if((creativeSource!=null)&&!"null".equals(creativeSource)){
				//设置广告信息
				gg3.setText(creativeSource);
				L.i("重新设置广告信息");}
				// The impression ping runs on its own thread because network calls are not allowed
				// on the UI thread; its response is ignored.
				new Thread() {
					@Override
					public void run() {
						if (showUrl.startsWith("http")) {
							HttpUriRequest httpGet = new HttpGet(showUrl);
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
				if (callBack != null) {			
					callBack.OnAdReady();
				}
				// The countdown starts only after an ad is shown, and its field is what case 3
				// uses to tell a shown ad from one that never loaded.
				countTime = new MyCountDownTimer(msec, 200, callBack, tv).start();
				break;
			case 3:
				if (countTime != null) {
					countTime.cancel();
				}
				// OnAdCancel fires only when a countdown exists, that is only after case 2 has
				// run.
				if (callBack != null && countTime != null) {// 只有展示了的广告才关闭
					callBack.OnAdCancel();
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
	private TextView gg3;

	/*
	 * context:当前界面的context
	 * appId:应用ID
	 * slotId:广告位ID
	 * msec:倒计时
	 * adWidth:广告展示宽度
	 * adHight:广告展示高度
	 */
	public BannerAdView(Activity context,String appId,String slotId,int msec, int adWidth,int adHight){
		super(context);
		// Writes the shared static, so this duration also applies to instances built later with
		// the other constructor.
		BannerAdView.msec = msec;
		init(context,appId,slotId,adWidth,adHight);
	}
	
	/*
	 * context:当前窗体的context
	 * appId:应用ID
	 * slotId：广告位ID
	 * adWidth:广告展示宽度
	 * adHight:广告展示高度
	 */
	public BannerAdView(Activity context,String appId,String slotId, int adWidth,int adHight){
		super(context);
		init(context,appId,slotId,adWidth,adHight);
	}
	private void init(Activity context,String appId,String slotId, int adWidth,int adHight) {
		adView=this;
		// The message is queued before loading starts, so it is handled before any ready message;
		// countTime is still null then, so nothing is cancelled or reported.
		mHandler.sendEmptyMessage(3);
		@SuppressWarnings("deprecation")
		Display ds = context.getWindowManager()
				.getDefaultDisplay();
		// Full display size in pixels; height sets the close label's margins.
		width = ds.getWidth();
		height = ds.getHeight();
		L.i("width",width+"");
		// Starts the asynchronous request; the views below are made before any reply can be
		// handled, since handler messages only run after the constructor returns.
		loadingBanner(context,appId,slotId, adWidth, adHight);
		imageView = new ImageView(context);
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (callBack != null) {
					callBack.OnAdClicked();
				}
				L.i("--clickUrl--", clickUrl);
				// The listener is told of the click even when there is no target to open.
				if (clickUrl==null || "null".equals(clickUrl)) return;
				Uri uri = Uri.parse(clickUrl);
				Intent intentUrl = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intentUrl);
			}
		});
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		// 关闭按钮
		tv = new TextView(context);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Margins scale with the screen height, e.g. 1920 px gives a 54 px top margin and a 35 px
		// right margin.
		params.setMargins(0, height/35, height/54, 0);
		tv.setLayoutParams(params);
		// ARGB value whose 0x55 alpha makes the label a semi-transparent gray.
		tv.setBackgroundColor(Color.parseColor("#55777777"));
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
		//布局 广告	
				TextView gg = new TextView(context);
				LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				gg.setLayoutParams(params2);
				gg.setBackgroundColor(Color.parseColor("#8C8C8C8C"));
				gg.setTextSize(8);
				gg.setTextColor(Color.parseColor("#FFFFFF"));
				gg.setText("广告");
				gg.setSingleLine(true);
				addView(gg);				
				//设置广告信息
				gg3 = new TextView(context);
				// Pinned top-right with no margins, the same corner as the close label; case 2
				// replaces its default text with the ad source.
				LayoutParams params3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				gg3.setLayoutParams(params3);
				gg3.setBackgroundColor(Color.parseColor("#8C8C8C8C"));
				gg3.setTextSize(8);
				gg3.setText("示例提供的广告");
				gg3.setTextColor(Color.parseColor("#FFFFFF"));
				gg3.setSingleLine(true);
				addView(gg3);	
	}
	
	private void loadingBanner(Context context,String appId,String slotId,int adWidth,int adHight){
		//广告参数封装
		PreLoad pl = new PreLoad();
		bean = pl.preLoad(context,slotId,appId,adWidth,adHight);
		// Forced to 1 before serialization, overriding whatever the preload set.
		bean.creativeType = 1;
		json = new JSONObject();
		try {
			L.i("屏幕宽度",bean.screenWidth+"");
			json.put("version",bean.version);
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
			json.put("width",bean.width);
			json.put("height",bean.height);
			
			json.put("creativeType",bean.creativeType);
			json.put("timeZone",bean.timeZone);
			json.put("currentTime",bean.currentTime);
			json.put("standard", bean.standard);
			json.put("latitude", bean.latitude);
			json.put("longitude", bean.longitude);
			json.put("uuid", bean.uuid);
			json.put("cell", bean.cell);
			json.put("appId", bean.appId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Without a network, failure is reported at once and no thread is started.
		if (WebUtil.isNetworkAvailable(context)) {
			new Thread() {
				public void run() {
					try {
						//广告 URL 地址设置
						String uriAPI = WebUtil.getServerUrl("https://ssp.adnetwork.example/DSPManager/bidding/ssp/process");
						HttpPost httppost = new HttpPost(uriAPI); // 创建HttpPost对象。
						httppost.setEntity(new StringEntity(json.toString()));
						L.i("请求体json", json.toString());
						// 发送POST请求
						HttpResponse httpResponse = new DefaultHttpClient().execute(httppost);
						// 如果服务器成功地返回响应
						if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							String strResult = EntityUtils.toString(httpResponse.getEntity());// 获取服务器响应字符串
							L.i("POST返回字符串", strResult);
							JSONObject js = new JSONObject(strResult);
							// getString throws when a key is missing; the outer catch turns that
							// into message 4.
							imgurl = js.getString("creativeUrl");// 获取图片地址
							clickUrl = js.getString("targetUrl");// 获取到点击地址
							creativeSource = js.getString("creativeSource");//获取广告来源信息
							showUrl = js.getString("showUrl");
							L.i("imgurl", imgurl);
							L.i("clickUrl", clickUrl);
							L.i("creativeSource", creativeSource);
							L.i("showUrl", showUrl);
							// Returns without sending any message, so neither ready nor failed
							// fires for a null image URL.
							if (imgurl==null) {
								L.e("imgurl", "imgurl==null");
								return;
							}
							url = new URL(imgurl);
							URLConnection connection = url.openConnection();
							HttpURLConnection httpConnection = (HttpURLConnection) connection;
							int responseCode = httpConnection.getResponseCode();
							if (responseCode == HttpURLConnection.HTTP_OK) {
								InputStream stream = httpConnection.getInputStream();
								bitmap = BitmapFactory.decodeStream(stream);
								// Scaled to the width reported by the preload, not the display
								// width read in init.
								bitmap = resizeImage(bitmap,bean.screenWidth);//按比例缩放
								mHandler.sendEmptyMessage(2);
								L.i("--banner-bitmap--", "成功获取bitmap");
							} else {
								mHandler.sendEmptyMessage(4);
							}
						} else {
							L.e("POST错误码", httpResponse.getStatusLine().toString());
							mHandler.sendEmptyMessage(4);
						}
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(4);
					}
				}
			}.start();
		} else {
			// Sent from the UI thread, so OnAdFailed is still called through the handler after the
			// constructor returns.
			mHandler.sendEmptyMessage(4);
		}
	}
	private JSONObject json;
	private ImageView imageView;
	/**
	 * 缩放图片
	 * 
	 * @param bitmap
	 * @param screenWidth
	 * @return
	 */
	public static Bitmap resizeImage(Bitmap bitmap, int screenWidth) {
		// Scales the bitmap to screenWidth and keeps its aspect ratio; the height uses integer
		// division, e.g. 640x100 to width 1080 gives 1080*100/640 = 168.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		//新的图片宽高 保证高/宽的比例不变
		int newWidth=screenWidth;
		int newHeight = screenWidth*height / width;
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		// The two factors differ a little because newHeight was truncated, e.g. 1.6875 and 1.68.
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);
		return resizedBitmap;

	}

	/*
	 * 获取图片线程
	 */
	class requestBitmap extends Thread {

		@Override
		public void run() {
			try {
				// imgurl must already hold a URL from a server reply for this thread to fetch
				// anything.
				if (imgurl==null) {
					L.e("imgurl", "imgurl==null");
					return;
				}
				URL url = new URL(imgurl);
				URLConnection connection = url.openConnection();
				HttpURLConnection httpConnection = (HttpURLConnection) connection;
				int responseCode = httpConnection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream stream = httpConnection.getInputStream();
					bitmap = BitmapFactory.decodeStream(stream);
					bitmap = resizeImage(bitmap, width);
					L.i("--bitmap--", "成功获取bitmap");
					mHandler.sendEmptyMessage(2);
				} else {
					L.e("获取图片失败", "获取图片失败，返回码:" + responseCode);
					// A failed download sends the close message, not the failed one, so OnAdCancel
					// fires only if a countdown exists.
					mHandler.sendEmptyMessage(3);
				}

			} catch (Exception e) {
				// Exceptions are only logged, so a failure here sends no message.
				e.printStackTrace();
			}
		}
	};

}
