/*
 * Loads and shows an interstitial image ad. loadInterstitialAdView copies device and app fields
 * from PreLoad into a JSON bid request and posts it on a background thread. It reads the creative,
 * show and target URLs from the reply, then downloads and scales the image and marks the instance
 * ready. Results reach the caller through mHandler, which turns message codes into
 * AdInterstitiaListener calls. showIntersitialAd opens ConfirmDialog with the stored bitmap and
 * fires the show URL on its own thread. Closing or clicking the dialog notifies the listener and
 * starts a new load, so one instance cycles through ads.
 */
package com.teltara.AdView;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltara.Listener.AdInterstitiaListener;
import com.teltara.bean.AdRequestBean;
import com.teltara.ui.RoundTextView;
import com.teltara.utils.L;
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
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialAdView {
	
	
	 /**
	  * Filled from the reply's "targetUrl"; the dialog opens it on image click unless it is null
	  * or the literal text "null".
	  */
	 public  String clickUrl;
	/**
	 * Filled from "creativeSource"; when present it replaces the default text of the top-right
	 * label in the dialog.
	 */
	protected String creativeSource;
	/**
	 * May stay null; every notification checks it first.
	 */
	private AdInterstitiaListener callBack;
	private String slotId="";
	private String appId="";
	private Activity context;
	private ImageView imageView;
	/**
	 * Built on the caller's thread, then read by the load thread as the POST body.
	 */
	private JSONObject json;
	private Integer mWidth;
	protected String showUrl;
	private String imgurl;
	private int width;
	private int height;
	private AdRequestBean bean;
	/**
	 * Set to true only after the image is downloaded and scaled; the shown code never sets it back
	 * to false.
	 */
	private boolean ready = false;
	public URL url;
	private Bitmap bitmap;
	/**
	 * Lets message 2 go out only once. On the first successful load temp goes from 1 to 2, so
	 * later reloads set ready without sending OnAdReady from the load thread.
	 */
	protected int temp=1;
	/**
	 * Optional; sent in the request only when set before loadInterstitialAdView runs.
	 */
	private Integer[] adClickType;
	private Integer[] adClickNotAllowType;
	private String mUrl;
	public String imgtracking;
	/**
	 * Set before loading so the listener receives the load result.
	 */
	public void setAdInterstitia(AdInterstitiaListener Listener){
	       this.callBack=Listener;
	    }
	public void setAdClickType(Integer[] type){
	    	this.adClickType=type;
	    }
	public void setAdClickNotAllowType(Integer[] adClickNotAllowType) {
		this.adClickNotAllowType = adClickNotAllowType;
	}

	

	/**
	 * Only stores its arguments; no network work starts until loadInterstitialAdView. The width
	 * and height go to PreLoad as the requested ad size.
	 */
	public InterstitialAdView(Activity context,String appId,String slotId,int width,int height) {
		this.context= context;
		this.slotId=slotId;
		this.appId=appId;
		this.width=width;
		this.height=height;
		
	}
	public void loadInterstitialAdView() {
		// 创建参数Json实体
		bean =new PreLoad().preLoad(context, slotId,appId,width,height);
		// Forced to 1 before serialization, so every request from this class asks for the same
		// creative type.
		bean.creativeType=1;
		  mWidth=bean.screenWidth;
		 // 字符串转化成json格式
		       json = new JSONObject();// json
		// Each bean field is copied under a fixed key. A JSONException is only printed, and the
		// request is still sent with whatever keys were put before the failure.
		try {
			L.i("屏幕宽度",bean.screenWidth+"");
			json.put("version", bean.version);// API版本号
			json.put("bid", bean.bid);// 竞价ID
			json.put("ip", bean.ip);// IP
			json.put("slotId", bean.slotId);// 广告位ID
			json.put("userAgent", bean.userAgent);// User-Agent
			json.put("adSlotType", bean.adSlotType);// 广告位类型
			json.put("packageName", bean.packageName);// app包名
			json.put("appName", bean.appName);// app名做中文
			json.put("wirelessNetworkType", bean.wirelessNetworkType);// 联网方式
			json.put("carrierId", bean.carrierId);// 运营商
			json.put("platform", bean.platform);// 平台
			json.put("osVersion", bean.osVersion);// 平台版本号
			json.put("wma", bean.wma);// android的mac地址
			json.put("imsi", bean.imsi);// 手机唯一标识(SIM卡)
			json.put("imei", bean.imei);// IMEI
			json.put("aid", bean.aid);// Android ID
			json.put("udid", bean.udid);// 设备mac
			json.put("brand", bean.brand);// 设备品牌
			json.put("model", bean.model);// 设备型号
			json.put("screenWidth", bean.screenWidth);// 屏幕宽 
			json.put("screenHeight", bean.screenHeight);// 屏幕高
			json.put("width", bean.width);// 广告宽
			json.put("height", bean.height);// 广告高
			json.put("creativeType", bean.creativeType);// 广告展现形式
			json.put("timeZone", bean.timeZone);// 时区
			json.put("currentTime", bean.currentTime);// 时间
			json.put("standard", bean.standard);// Android或IOS
			json.put("latitude", bean.latitude);// 纬度
			json.put("longitude", bean.longitude);// 经度
			json.put("uuid", bean.uuid);// UUID
			json.put("cell", bean.cell);// 基站ID
			json.put("appId", bean.appId);// 应用ID
			// JSONObject.wrap turns the Integer array into a JSON array, so the key is omitted
			// rather than sent as null.
			if(adClickType!=null)
			json.put("adClickType", JSONObject.wrap(adClickType));// 点击类型
			if(adClickNotAllowType!=null)
			json.put("adClickNotAllowType", JSONObject.wrap(adClickNotAllowType));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		 // Without a network nothing is started and no listener method is called, so the caller
		 // hears nothing.
		 if(WebUtil.isNetworkAvailable(context)){
	        	
	        	 //传递json给后台服务器
	        	 Thread loadThread = new Thread() {
	        		
	                 public void run() {
	     	            try {
	     	            	// The endpoint string is passed through WebUtil.getServerUrl, and that
	     	            	// result is the POST target.
	     	            	String uriAPI = WebUtil.getServerUrl("https://ssp.adservice.example/DSPManager/bidding/ssp/process");
	     	            	HttpPost httppost = new HttpPost(uriAPI);
	     	            	httppost.setEntity(new StringEntity(
	     	            			json.toString()));
	     	            	L.i("请求体json", json.toString());
	     	        			// The blocking calls run off the UI thread; outcomes go back
	     	        			// through mHandler rather than calling callBack here.
	     	        			HttpResponse httpResponse = new DefaultHttpClient().execute(httppost);
	     	        			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	     	        				String strResult = EntityUtils.toString(httpResponse.getEntity());
	     	        				L.i("POST返回字符串", strResult);
	     	        				 //实例化json对象
	     	        				if (null == strResult || strResult.isEmpty()) {
	     	        					L.i("-----strResult为空-----'" + strResult + "'");
	     	        		                  return;
	     	        		            }
	     	        				JSONObject jsonResult = new JSONObject(strResult);
	     	        				// getString throws when a key is missing; the outer catch then
	     	        				// sends message 4.
	     	        				imgurl=jsonResult.getString("creativeUrl");
	     	        			
	     	        				showUrl=jsonResult.getString("showUrl");
	     	        				clickUrl=jsonResult.getString("targetUrl");
	     	        				creativeSource=jsonResult.getString("creativeSource");
	     	        				   //读取图片 
	     	        				if(imgurl==null)
	     	        				{
	     	        				L.e("imgurl","imgurl==null");
	     	        				     return ;
	     	        				}
	     	        				// A second request, this one fetching the creative image
	     	        				// itself.
	     	        				url = new URL(imgurl); 
	     	        				
	     	        				URLConnection connection =url.openConnection();
	     	        				HttpURLConnection httpConnection = (HttpURLConnection) connection;
	     	        				int responseCode = httpConnection.getResponseCode();
	     	        				if (responseCode == HttpURLConnection.HTTP_OK) {
	     	        		            InputStream in = httpConnection.getInputStream();
	     	        		            // 获得图片
	     	        		            bitmap=BitmapFactory.decodeStream(in);
	     	        		          //对bitmap进行缩放
	     	        		          bitmap=InterstitialAdView.resizeImage(bitmap,bean.screenWidth);
	     	        		            L.i("--bitmap--", "成功获取bitmap");
										ready=true;
										if(temp==1)
										{
											mHandler.sendEmptyMessage(2);
											temp++;
										}
										} else {
											// A non-200 image response counts as a failed load.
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
	             
	             };
	             //开启POST请求
	              loadThread.start();
		 }
	}
		    //对bitmap进行压缩
			public static Bitmap resizeImage(Bitmap bitmap,int screenWidth) {
			    int width = bitmap.getWidth();
			    int height = bitmap.getHeight();
			    // The target width is 80% of the screen width, and the target height is 9/15 of
			    // the screen width times 0.8. Integer division runs first: for a screen width of
			    // 1080, the width is 864 and the height is 1080/15=72, times 9 is 648, times 0.8
			    // is 518.
			    double scale = 0.8;
			    int newWidth = (int) (screenWidth * scale);
			    int newHeight =(int) (screenWidth/15*9 * scale);
			    // The two axes are scaled separately, so aspect ratio is not kept; a 600x400 image
			    // gets 1.44 and about 1.295 for a 1080 screen.
			    float scaleWidth = ((float) newWidth) / width;
			    float scaleHeight = ((float) newHeight) / height;
			    Matrix matrix = new Matrix();
			    matrix.postScale(scaleWidth, scaleHeight);
			    // Passing true filters the scaled pixels to smooth them.
			    Bitmap resizedBitmap =  Bitmap.createBitmap(bitmap, 0, 0,width, height, matrix, true);
			    return resizedBitmap;
			} 
			
	   //获取广告是否已经加载完成
		   public  boolean IsIntersitialAdReady(){
			       return ready;
		   }
	  //显示广告
		   public  void showIntersitialAd(Activity context) {
			   
			 // When no ad is loaded the call does nothing and sends no callback.
			 if(ready)
			 {
			      // The dialog reads bitmap, clickUrl and creativeSource from this instance.
			      ConfirmDialog dialog = new ConfirmDialog(context);	
				  dialog.show();
				 //为showurl创建独立的线程发送http请求
			        Thread showThread = new Thread() {
			        	
	                   @Override
	                  public void run() {
	            	     // The show URL is requested only if it starts with "http"; the reply is
	            	     // ignored and errors are only printed.
	            	     if(showUrl.startsWith("http"))
	     				{
	     					HttpGet httpGet = new HttpGet(showUrl);
	     					// 执行请求，这里应用没有接收后台返回的数据
	     					try {
	     						new DefaultHttpClient().execute(httpGet);
	     						} catch (ClientProtocolException e) {
	     							e.printStackTrace();
	     						} catch (IOException e) {
	     							e.printStackTrace();
	     						}
	     				}
	     			
	     			}
	     			 
	     		};
	     		//开启Http请求
	     		showThread.start();

	      }
		  
	}


// 广告对话框
public class ConfirmDialog extends Dialog {
	private Activity context;
	/**
	 * An inner class, so it uses the outer instance's bitmap, URLs, callback and load method.
	 */
	public ConfirmDialog(Activity context) {
		super(context);

		this.context = context;
		// Window features must be requested before content is set, so this is done in the
		// constructor rather than in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Touching outside does not close the dialog; the close button and the image are the
		// intended exits.
		setCanceledOnTouchOutside(false);
		RelativeLayout layout = new RelativeLayout(context);
		setContentView(layout);
		//真正加广告的地方
		imageView=new ImageView(context);
		// This colour is replaced by the bitmap drawable set on the next lines.
		imageView.setBackgroundColor(0xfecaeb);
		Drawable drawable = new BitmapDrawable(context.getResources(),bitmap);
		imageView.setBackgroundDrawable(drawable);
		RelativeLayout.LayoutParams layoutp=new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		imageView.setLayoutParams(layoutp);
		layout.addView(imageView);
		//添加关闭的按钮
			RoundTextView closeButton=new RoundTextView(context);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP); 
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT); 
			params.leftMargin=10;
			params.topMargin=10;
			closeButton.setLayoutParams(params);
			closeButton.setTextSize(15);
			closeButton.setTextColor(Color.parseColor("#FFFFFF"));
			closeButton.setText("关闭"); 
			closeButton.setSingleLine(true);
			closeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// After closing, a fresh load starts, so the next show can display a new ad.
					dismiss();
					if(callBack!=null)
					 callBack.OnAdCancel();
					loadInterstitialAdView();
				}
			});
			//为内容图片添加onClick事件
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// org.json returns the text "null" for a JSON null, so that value is treated
					// like a missing URL.
					if(clickUrl!=null&&!"null".equals(clickUrl))
					{
						Uri uri=Uri.parse(clickUrl);
						Intent intentUrl = new Intent(Intent.ACTION_VIEW,uri);
						// The ACTION_VIEW intent leaves it to the system to pick an app for the
						// URL.
						context.startActivity(intentUrl);
					}
					
					dismiss();
					if(callBack!=null)
					callBack.OnAdClicked();
					// As with closing, clicking also triggers the next load.
					loadInterstitialAdView();
					
				}
			});
			layout.addView(closeButton);
			
			 TextView adLabel=new TextView(context);
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			 params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); 
			 params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT); 
			 adLabel.setLayoutParams(params2);
			
			adLabel.setBackgroundColor(0x8C8C8C8C);
			adLabel.setTextSize(8);
			adLabel.setTextColor(Color.parseColor("#FFFFFF"));
			adLabel.setText("广告");
			adLabel.setSingleLine(true);
			
			layout.addView(adLabel);
			
			 TextView sourceLabel=new TextView(context);
				RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params3.addRule(RelativeLayout.ALIGN_PARENT_TOP); 
				params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); 
				sourceLabel.setLayoutParams(params3);
				sourceLabel.setBackgroundColor(0x8C8C8C8C);
				sourceLabel.setTextSize(8);
				sourceLabel.setText("示例公司提供的广告");
				sourceLabel.setTextColor(Color.parseColor("#FFFFFF"));
				// Uses the same "null" rule as the click URL; otherwise the default text stays.
				if(creativeSource!=null&&!"null".equals(creativeSource))
				{
					sourceLabel.setText(creativeSource);
					L.i("重新设置广告信息");
					}
				sourceLabel.setSingleLine(true);

				layout.addView(sourceLabel);
		

		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// The window is sized to the scaled bitmap, so the dialog matches the image it shows.
		lp.width =bitmap.getWidth(); // 宽度
		lp.height=bitmap.getHeight();
		dialogWindow.setAttributes(lp);
	}
	
}
/**
 * A Handler built with no Looper binds to the thread that creates this instance, so callbacks run
 * there, usually the UI thread. Codes 2 and 3 both mean ready and 4 means failed; the shown code
 * never sends 3.
 */
Handler mHandler = new Handler()
{
	@Override
	public void handleMessage(Message msg)
	{
		super.handleMessage(msg);

		switch (msg.what)
		{
		//广告加载完成
		case 2:
			if(callBack!= null)
				callBack.OnAdReady();
			break;
		case 3:
			if(callBack!= null)
				callBack.OnAdReady();
			break;
		case 4:
			if(callBack!= null)
			callBack.OnAdFailed();
			break;

		}
	}
};
}
