/*
 * Shows one image ad as a RelativeLayout. It posts device and slot data as JSON to an ad server on
 * a background thread, downloads and scales the returned creative, and hands it to mHandler on the
 * UI thread. Message 2 shows the image and starts a countdown, 3 cancels the countdown and reports
 * the close, and 4 reports failure, all through the optional AdBannerListener. Taps on the image
 * open targetUrl in a browser, and when the countdown ends the listener is told to cancel.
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
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltara.Listener.AdBannerListener;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerAdViewRotate extends RelativeLayout {
   
    private AdBannerListener callBack;
    protected String creativeSource;
    public URL url;
    private ImageView imageView;
    private String imgurl, mUrl;
    private String showUrl;
    public String clickUrl;
    public String imgtracking;
    private int width, height;
    /**
     * Static, so the first constructor's value sets the countdown length for every instance
     * created afterwards; it starts at 10000 ms.
     */
    private static int msec = 10000;
    private TextView tv;
    private Bitmap bitmap, bitmap2;
    private JSONObject js;
    private static Context context;
    private BannerAdViewRotate v;
    /**
     * Static and shared by all instances; it selects which bitmap field the handler shows.
     */
    private static int count = 1;
    /**
     * Stays null until message 2 has shown an ad, and case 3 relies on that to decide whether to
     * report OnAdCancel.
     */
    private CountDownTimer countTime;// 定义一个倒计时器
    private JSONObject json;
    private static AdRequestBean bean;
    private TextView gg3;

    public void setAdBannerListener(AdBannerListener Listener) {
        callBack = Listener;
    }

	
	/**
	 * Message codes are sent from the download thread, the constructors and the close label, and
	 * all are handled on the thread this Handler was created on.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				try {
					// getString throws at the first missing key, so the keys after it keep their
					// previous values, while display still goes ahead with the new bitmap.
					clickUrl = js.getString("targetUrl");
					creativeSource = js.getString("creativeSource");
					showUrl = js.getString("showUrl");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				Drawable d=null;
				// After a successful download, count ends at 2 whether it started at 1 (1+1) or at
				// 2 (2-1+1), so this branch shows bitmap.
				if (count==2) {
					 d = new BitmapDrawable(getResources(), bitmap);
					
				} else if(count==1) {
					 d = new BitmapDrawable(getResources(), bitmap2);
					
				}
				imageView.setBackgroundDrawable(d);

				// getString returns the text "null" for a JSON null, so both a Java null and that
				// string leave the default label in place.
				if(creativeSource!=null&&!"null".equals(creativeSource)){
					gg3.setText(creativeSource);//广告信息
					L.i("重新设置广告信息");
				}
				
				if (callBack != null) {
					callBack.OnAdReady();
				}
				// Each ad that is shown gets a fresh timer that ticks every 200 ms.
				countTime = new MyCountDownTimer(msec, 200).start();// 倒计时开始

				break;
			case 3:

				if (countTime != null) {
					countTime.cancel();
				}
				if (callBack != null && countTime != null) {// 只有展示了的广告才关闭
					callBack.OnAdCancel();
				}
				break;
			case 4:
				if (callBack != null) {
					callBack.OnAdFailed();
				}
				break;

			default:
				break;
			}
		}
	};

    /**
     * Same as the other constructor, but it first overwrites the shared msec for this and all
     * later banners.
     */
    public BannerAdViewRotate(Activity context, String appId, String slotId, int msec, int adWidth, int adHight) {
        super(context);
        mHandler.sendEmptyMessage(3);
        BannerAdViewRotate.msec = msec;
        init(context, appId, slotId, adWidth, adHight);
    }

    public BannerAdViewRotate(Activity context, String appId, String slotId, int adWidth, int adHight) {
        super(context);
        mHandler.sendEmptyMessage(3);
        init(context, appId, slotId, adWidth, adHight);
    }

    /**
     * loadingBanner runs before imageView exists, which works because results come back only
     * through mHandler messages, and those are handled after the constructor returns.
     */
    private void init(Activity context, String appId, String slotId, int adWidth, int adHight) {
        v = this;
        width = context.getResources().getDisplayMetrics().widthPixels;
        height = context.getResources().getDisplayMetrics().heightPixels;
        L.i("width", width + "");

        loadingBanner(context, appId, slotId, adWidth, adHight);
     
        imageView = new ImageView(context);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callBack != null) {
                    callBack.OnAdClicked();
                }
                L.i("--clickUrl--", clickUrl);
                // OnAdClicked has already fired, but a missing target or the literal "null" opens
                // nothing.
                if (clickUrl == null || "null".equals(clickUrl)) {
                    return;
                }
                Uri uri = Uri.parse(clickUrl);
                Intent intentUrl = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intentUrl);
            }
        });
        this.addView(imageView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        tv = new TextView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Margins scale with screen height, e.g. for 1920 px: top 1920/35 = 54, right 1920/54 =
        // 35.
        params.setMargins(0, height / 35, height / 54, 0);

        tv.setLayoutParams(params);
        tv.setBackgroundColor(0x55777777);

        tv.setTextSize(15);
        tv.setTextColor(Color.parseColor("#FFFFFF"));
        tv.setSingleLine(true);
        tv.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Tapping the countdown label closes the ad through case 3, which stops the timer
                // and reports OnAdCancel.
                mHandler.sendEmptyMessage(3);
            }
        });
        this.addView(tv);
        
        TextView gg = new TextView(context);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        gg.setLayoutParams(params2);
        gg.setBackgroundColor(0x8C8C8C8C);
        gg.setTextSize(8);
        gg.setTextColor(Color.parseColor("#FFFFFF"));
        gg.setText("广告");
        gg.setSingleLine(true);
        this.addView(gg);
        // Shares the top-right corner with tv, and because it is added later it draws above it.
        gg3 = new TextView(context);
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        gg3.setLayoutParams(params3);
        gg3.setBackgroundColor(0x8C8C8C8C);
        gg3.setTextSize(8);
        gg3.setText("示例提供的广告");
        gg3.setTextColor(Color.parseColor("#FFFFFF"));
        gg3.setSingleLine(true);
        this.addView(gg3);
        
  }

 

	/**
	 * 获取数据，请求图片
	 * @param context
	 * @param appId
	 * @param slotId
	 * @param adWidth
	 * @param adHight
	 */
	private void loadingBanner(Context context, String appId,
			String slotId, int adWidth, int adHight) {
		//数据预处理
        PreLoad load= new PreLoad();
        // Stored in a static field, so the latest request's data is visible to every instance;
        // creativeType is forced to 1 before it is serialized.
        bean= load.preLoad(context,slotId, appId, adWidth, adHight);
        //指定类型
        bean.creativeType=1; 

        json = new JSONObject();
        // A JSONException stops the puts at that field, and the partly filled object is still
        // sent.
        try {
        	// 屏幕
            L.i("屏幕宽度",bean.screenWidth+"");
			json.put("version", bean.version);// 版本号
			json.put("bid", bean.bid);// 竞价ID
			json.put("ip", bean.ip);// ip
			json.put("slotId", bean.slotId);
			json.put("userAgent", bean.userAgent);// userAgent
			json.put("adSlotType", bean.adSlotType);// 广告类型
			json.put("packageName", bean.packageName);
			json.put("appName", bean.appName);
			json.put("wirelessNetworkType", bean.wirelessNetworkType);// 网络状态
			json.put("carrierId", bean.carrierId);// 运营商Id
			json.put("platform", bean.platform);// 硬件平台
			json.put("osVersion", bean.osVersion);// 系统版本号
			json.put("wma", bean.wma);// mac
			json.put("imsi", bean.imsi);
			json.put("imei", bean.imei);
			json.put("aid", bean.aid);
			json.put("udid", bean.udid);// udid
			json.put("brand", bean.brand);// brand
			json.put("model", bean.model);// 设备型号
			json.put("screenWidth", bean.screenWidth);// 屏幕宽度
			json.put("screenHeight", bean.screenHeight);// 屏幕高度
			json.put("width", bean.width);// 广告请求真正窗口宽度
			json.put("height", bean.height);// 广告请求真正窗口高度
			json.put("creativeType", bean.creativeType);
			json.put("timeZone", bean.timeZone);
			json.put("currentTime", bean.currentTime);
			json.put("standard", bean.standard);
			json.put("latitude", bean.latitude);// 纬度
			json.put("longitude", bean.longitude);// 经度
			json.put("uuid", bean.uuid);// uuid
			json.put("cell", bean.cell);// 基站信息
			json.put("appId", bean.appId);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
        // With no network, no thread starts and the listener gets OnAdFailed through message 4.
        if (WebUtil.isNetworkAvailable(context)) {
			// 发送请求，下载图片
			new Thread(){
			    @Override
			    public void run() {
			        try {
			            String uriAPI = WebUtil.getServerUrl("https://ssp.adserver.example/DSPManager/bidding/ssp/process");
			            HttpPost httppost = new HttpPost(uriAPI);
			            httppost.setEntity(new StringEntity(json.toString()));
			            L.i("请求体json", json.toString());
			            
			            HttpResponse httpResponse = new DefaultHttpClient().execute(httppost);
			            // Only HTTP 200 is parsed; any other status is logged and reported as
			            // failure.
			            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			                String strResult = EntityUtils.toString(httpResponse.getEntity());
			                L.i("POST返回字符串", strResult);
			                // A body that is not JSON, or that has no creativeUrl, throws here and
			                // ends in message 4 through the catch below.
			                js = new JSONObject(strResult);
			                imgurl = js.getString("creativeUrl");
			                
			                L.i("imgurl",imgurl);
			                L.i("clickUrl",clickUrl);
			                L.i("creativeSource",creativeSource);
			                L.i("showUrl",showUrl);
			                if (imgurl == null) {
			                    L.e("imgurl", "imgurl==null");
			                    mHandler.sendEmptyMessage(4);
			                    return;
			                }
			                url = new URL(imgurl);
			                URLConnection connection = url.openConnection();
			                
			                HttpURLConnection httpConnection = (HttpURLConnection) connection;
			                int responseCode = httpConnection.getResponseCode();
			                if (responseCode == HttpURLConnection.HTTP_OK) {
			                    InputStream stream = httpConnection.getInputStream();
			                    bitmap = BitmapFactory.decodeStream(stream);
			                    // Scaled to the screen width reported in the request bean, with
			                    // the height kept in proportion.
			                    bitmap = resizeImage(bitmap, bean.screenWidth);
			                    // When count is 2, it reads a second bitmap from the same stream,
			                    // then undoes the increment below so count stays at 2.
			                    if (count==2) {
			                        bitmap2 = BitmapFactory.decodeStream(stream);
			                        count--;
			                    }
			                    count++;
			                    mHandler.sendEmptyMessage(2);
			                    L.i("--banner-bitmap--", "成功获取bitmap");
			                } else {
			                    mHandler.sendEmptyMessage(4);
			                }
			            } else {
			                L.e("POST错误码", httpResponse.getStatusLine() + "");
			                mHandler.sendEmptyMessage(4);
			            }
			        } catch (Exception e) {
			            e.printStackTrace();
			            mHandler.sendEmptyMessage(4);
			        }
			    }
			}.start();
			
		}else{
			mHandler.sendEmptyMessage(4);
		}
        
    }
    
        /**
         * Scales to screenWidth and keeps the aspect ratio using integer height, e.g. 640x100 to
         * 1080 wide gives 1080*100/640 = 168 high, with scales 1.6875 and 1.68; a zero width
         * throws ArithmeticException.
         */
        public static Bitmap resizeImage(Bitmap bitmap, int screenWidth) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            
            int newWidth = screenWidth; 
            int newHeight = (screenWidth * height) / width; 
            float scaleWidth = (float) newWidth / width; 
            float scaleHeight = (float) newHeight / height; 
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight); 
            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true); 
            return resizedBitmap; 
        }
        
	/**
	 * Downloads the current imgurl again and scales it to the display width measured in init; a
	 * non-200 response sends message 3 instead of 4, and exceptions are only printed.
	 */
	class requestBitmap extends Thread {
		@Override
		public void run() {
			try {
				 if (imgurl == null) {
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
					mHandler.sendEmptyMessage(3);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Counts down msec, updates the close label on each tick, and reports OnAdCancel when it
     * finishes.
     */
    public class MyCountDownTimer extends CountDownTimer {
        MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            if (callBack != null) {
                callBack.OnAdCancel();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
        	// Whole seconds left, truncated, e.g. 9800 ms shows 9.
        	tv.setText("关闭" + millisUntilFinished / 1000);
        }
    }
    

}
