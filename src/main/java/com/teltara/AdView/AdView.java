/*
 * A RelativeLayout that asks a server for one ad, downloads its image, shows it scaled to the
 * screen width, and opens the ad's target link when tapped. init builds a query from a request
 * bean and starts a worker thread that runs the GET and parses the JSON reply into clickUrl and
 * imgurl. A second thread then fetches and scales the bitmap. Both threads report only through
 * mHandler: message 2 shows the image and starts a countdown, and message 3 calls OnAdCancel on
 * any registered listener. Because the countdown also ends with message 3, every shown ad closes
 * with a cancel callback after msec milliseconds.
 */
package com.teltara.AdView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltara.Listener.AdBannerListener;
import com.teltara.Listener.AdFullscreenListener;
import com.teltara.bean.AdRequestBean;
import com.teltara.utils.L;
import com.teltara.utils.PreLoad;
import com.teltara.utils.WebUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AdView extends RelativeLayout {

	private String mUrl;
	public String url;
	public String clickUrl;
	public String imgtracking;
	private String imgurl;
	private Bitmap bitmap;
	/**
	 * Static, so it holds the activity of the most recently built AdView, and getApplicationName
	 * reads from that activity.
	 */
	private static Context context;
	/**
	 * Static, so the five-argument constructor changes how long the ad is shown for every later
	 * AdView, including ones built with the four-argument constructor.
	 */
	private static int msec = 5000;
	private ImageView imageView;
	private AdBannerListener bannerCallBack;
	private TextView tv;
	private int width;
	private AdFullscreenListener fullscreenCallBack;
	/**
	 * Built once per view; loadingBanner reuses it whenever it is already set.
	 */
	private AdRequestBean bean;		// 接口请求参数


	/**
	 * 设置横幅监听
	 * @param Listener
	 */
	public void setAdBannerListener(AdBannerListener Listener){
		this.bannerCallBack=Listener;
	}
	
	/**
	 * 设置全屏监听
	 * @param Listener
	 */
	public void setAdFullscreenListener(AdFullscreenListener Listener){
		this.fullscreenCallBack=Listener;
	}
	
	/**
	 * 获取当前app应用名称
	 */
	public static String getApplicationName() {
		    // Relies on the static context, so an AdView must have been constructed before this is
		    // called.
		    PackageManager packageManager = null;
		    ApplicationInfo applicationInfo = null;
		    try {
		        packageManager = context.getApplicationContext()
		                                    .getPackageManager();
		        applicationInfo = packageManager.getApplicationInfo(
		                context.getPackageName(), 0);
		    } catch (PackageManager.NameNotFoundException e) {
		        applicationInfo = null;
		    }
		    String applicationName = (String) 
		                      packageManager.getApplicationLabel(applicationInfo);
		    return applicationName;
	}
	
	/**
	 * msec is the countdown length in milliseconds that starts once the image is displayed.
	 */
	public AdView(Activity context, String appId, String slotId,int msec, String mode) {
		super(context);
		AdView.msec=msec;
		init(context, appId, slotId, mode);
	}
	
	public AdView(Activity context, String appId, String slotId, String mode) {
		super(context);
		init(context, appId, slotId, mode);
	}
	
	private void init(Activity context, String appId, String slotId,String mode) {
		AdView.context = context;
		// The message is only queued here and is delivered on a later looper pass. Listeners
		// registered right after construction on the same thread therefore still receive this
		// initial OnAdCancel.
		mHandler.sendEmptyMessage(3);
		Display ds = context.getWindowManager().getDefaultDisplay();
		//获取屏幕的宽
		width = ds.getWidth();
		
		//判断当前广告模式，选择展现广告策略
		if("Banner".equals(mode)){
			loadingBanner(context, appId, slotId);
		} else if("Fullscreen".equals(mode)){
			loadingFullscreen(context, appId, slotId);
		} else {
			//未知的广告模式
			Toast.makeText(context, "模式错误", Toast.LENGTH_SHORT).show();
		}
		// The request thread may already be running, but the image is only applied in handler
		// message 2, which runs after this method has returned.
		imageView = new ImageView(context);
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				L.i("--clickUrl--", clickUrl);
				// Skips both a missing link and the literal text "null" taken from the reply.
				if(clickUrl==null||"null".equals(clickUrl)){
					return;
				}
				Uri uri = Uri.parse(clickUrl);
				Intent intentUrl = new Intent(Intent.ACTION_VIEW,uri);
				intentUrl.addCategory(Intent.CATEGORY_BROWSABLE);
				// Clearing the component and selector leaves the intent to be resolved by its
				// action, category and URI alone.
				intentUrl.setComponent(null);
				intentUrl.setSelector(null);
				context.startActivity(intentUrl);
			}
		});
		this.addView(imageView, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	private void loadingFullscreen(Activity context, String appId, String slotId) {
		// Fullscreen mode sends exactly the same request as banner mode.
		loadingBanner(context, appId, slotId);
	}

	private void loadingBanner(Context context, String appId, String slotId) {
		if(bean==null){
			bean = new PreLoad().preLoad(context, slotId, appId,1,1);
		}
		// String fields are percent-encoded with Uri.encode, while the four size fields are
		// appended as plain numbers.
		mUrl = new StringBuilder()
				.append(WebUtil.getServerUrl("https://203.0.113.10:9080/ADXManager/adx/adCall/process")).append("?version=")
				.append(Uri.encode(bean.version))
				.append("&bid=")
				.append(Uri.encode(bean.bid))
				.append("&ip=")
				.append(Uri.encode(bean.ip))
				.append("&slotId=")
				.append(Uri.encode(bean.slotId))
				.append("&userAgent=")
				.append(Uri.encode(bean.userAgent))
				.append("&adSlotType=")
				.append(Uri.encode(bean.adSlotType))
				.append("&packageName=")
				.append(Uri.encode(bean.packageName))
				.append("&appName=")
				.append(Uri.encode(bean.appName))
				.append("&wirelessNetworkType=")
				.append(Uri.encode(bean.wirelessNetworkType))
				.append("&carrierId=")
				.append(Uri.encode(bean.carrierId))
				.append("&platform=")
				.append(Uri.encode(bean.platform))
				.append("&osVersion=")
				.append(Uri.encode(bean.osVersion))
				.append("&wma=")
				.append(Uri.encode(bean.wma))
				.append("&imsi=")
				.append(Uri.encode(bean.imsi))
				.append("&imei=")
				.append(Uri.encode(bean.imei))
				.append("&aid=")
				.append(Uri.encode(bean.aid))
				.append("&brand=")
				.append(Uri.encode(bean.brand))
				.append("&model=")
				.append(Uri.encode(bean.model))
				.append("&screenWidth=")
				.append(bean.screenWidth)
				.append("&screenHeight=")
				.append(bean.screenHeight)
				.append("&width=")
				.append(bean.width)
				.append("&height=")
				.append(bean.height)
				.append("&timeZone=")
				.append(Uri.encode(bean.timeZone))
				.append("&currentTime=")
				.append(Uri.encode(bean.currentTime))
				.append("&standard=")
				.append(Uri.encode(bean.standard))
				.append("&latitude=")
				.append(Uri.encode(bean.latitude))
				.append("&longitude=")
				.append(Uri.encode(bean.longitude))
				.append("&uuid=")
				.append(Uri.encode(bean.uuid))
				.append("&cell=")
				.append(Uri.encode(bean.cell))
				.append("&appId=")
				.append(Uri.encode(bean.appId))
				.toString();
		network(context);
	}

	private void network(Context context) {
        //检测网络是否可用
        if(WebUtil.isNetworkAvailable(context)){
            new Thread() {
                @Override
                public void run() {
                    try {
                    	L.e("请求串", mUrl);
                        //使用HttpGet方式进行访问
                        HttpGet httpGet = new HttpGet(mUrl);
                        HttpResponse httpResponse = new DefaultHttpClient().execute(httpGet);
                        //200表示访问成功，其它的错误码请参考HttpStatus
                        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            String strResult = EntityUtils.toString(httpResponse.getEntity());
                            L.e("请求成功返回串：",strResult);
                			try {
                				final JSONObject jsonObj = new JSONObject(strResult);
                				L.i("handler处理返回数据", strResult);
                				// This is the server's own status field inside the body, separate
                				// from the HTTP status, and it is compared as the text "200".
                				String returnCode = jsonObj.getString("status");
                				if (returnCode.equals("200")) {
                					// The result field holds JSON as a string, so it is parsed a
                					// second time.
                					final String json2 = jsonObj.getString("result");
                					final JSONObject jsonObj2 = new JSONObject(json2);
                					// Written on this worker thread and read later by the click
                					// listener on the UI thread.
                					clickUrl = jsonObj2.getString("targetUrl");
                					L.i("------clickUrl------", clickUrl);
                					imgurl = jsonObj2.getString("creativeUrl");
                					L.i("------imgurl------", imgurl);
                					//获取bitmap
                					new requestBitmap().start();
                				} else {
                					L.e("请求失败，返回码", returnCode);
                					mHandler.sendEmptyMessage(3);
                				}
                			} catch (JSONException e) {
                				e.printStackTrace();
                				mHandler.sendEmptyMessage(3);
                			}
                        } else {
                			L.e("第一次请求失败", "请求失败，返回码:"+ httpResponse.getStatusLine().getStatusCode());
                        	mHandler.sendEmptyMessage(3);
                        }
                    } catch (Exception e) {
                    	e.printStackTrace();
                    	mHandler.sendEmptyMessage(3);
                   }
                }
            }.start();
        }else{
        	mHandler.sendEmptyMessage(3);
        }
	}

	/**
	 * Message 2 means the bitmap is ready; message 3 means the request failed or the display time
	 * ran out. The no-argument Handler binds to the looper of the thread that constructs the
	 * AdView.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				//广告请求错误！
				if (bannerCallBack != null) {
					bannerCallBack.OnAdCancel();
				}
				if (fullscreenCallBack != null) {
					fullscreenCallBack.OnAdCancel();
				}
				break;
			case 2:
				//广告请求成功！
				if (bannerCallBack != null) {
					bannerCallBack.OnAdReady();
				}
				if (fullscreenCallBack != null) {
					fullscreenCallBack.OnAdReady();
				}
				// As a background, the scaled bitmap is stretched to the view's size.
				BitmapDrawable drawable=new BitmapDrawable(getResources(), bitmap);
				imageView.setBackgroundDrawable(drawable);
				// Ticks every 200 ms, and onFinish posts message 3 once msec has elapsed.
				MyCountDownTimer countDown = new MyCountDownTimer(msec, 200);
				countDown.start();
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * 按指定宽度等比缩放图片
	 * @param bitmap 原先的bitmap
	 * @param screenWidth 要缩放的宽度
	 * @return 新的bitmap 
	 */
	public static Bitmap resizeImage(Bitmap bitmap, int screenWidth) {
		// 获得图片的宽高
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// 设置想要的大小
		int newWidth = screenWidth;
		// The multiplication happens before the integer division, so the result truncates. For
		// example, 300x100 scaled to 720 gives 720*100/300 = 240, and 250x99 scaled to 720 gives
		// 71280/250 = 285.
		int newHeight = screenWidth * height / width;
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		// Matches scaleWidth up to that truncation, which keeps the aspect ratio; for 300x100 to
		// 720 both factors are 2.4.
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		Bitmap movieBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);
		return movieBitmap;
	}

	class requestBitmap extends Thread {
		public void run() {
			try {
				// Returns without sending any message, so neither ready nor cancel is reported for
				// this case.
				if(imgurl==null){
					L.e("imgurl", "imgurl==null");
					return;
				}
				URL bitmapUrl = new URL(imgurl);
				URLConnection urlcon = bitmapUrl.openConnection();
				HttpURLConnection httpconn = (HttpURLConnection)urlcon;
				int code = httpconn.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = httpconn.getInputStream();
					bitmap = BitmapFactory.decodeStream(inputStream);
					//按屏幕宽度拉伸后再显示
					bitmap = AdView.resizeImage(bitmap, width);
					L.i("--bitmap--","成功获取bitmap");
					mHandler.sendEmptyMessage(2);
				} else {
					L.e("获取图片失败", "获取图片失败，返回码:"+ code);
                	mHandler.sendEmptyMessage(3);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(3);
			}
		}
	}
	
	class MyCountDownTimer extends CountDownTimer {

		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			mHandler.sendEmptyMessage(3);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Whole seconds remaining, rounded down: 4800 ms shows 关闭(4).
			if(tv!=null){
				tv.setText("关闭("+millisUntilFinished / 1000+")");
			}
		}
	}
}
