package com.teltara.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.teltara.AdView.BannerAdView;
import com.teltara.AdView.InterstitialAdView;
import com.teltara.Listener.AdBannerListener;
import com.teltara.Listener.AdInterstitiaListener;

/** A host app's part: a banner at the top, and an interstitial shown as soon as it is ready. */
public class ExampleActivity extends Activity {
	public BannerAdView banner;
	public InterstitialAdView interstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		setContentView(layout);

		banner = new BannerAdView(this, "example-app", "example-banner", 320, 50);
		banner.setAdBannerListener(new AdBannerListener() {
			public void OnAdReady() {
				print("banner OnAdReady");
			}

			public void OnAdCancel() {
				print("banner OnAdCancel");
			}

			public void OnAdFailed() {
				print("banner OnAdFailed");
			}

			public void OnAdClicked() {
				print("banner OnAdClicked");
			}
		});
		layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150));

		interstitial = new InterstitialAdView(this, "example-app", "example-interstitial", 300, 250);
		interstitial.setAdInterstitia(new AdInterstitiaListener() {
			public void OnAdReady() {
				print("interstitial OnAdReady");
				if (interstitial.IsIntersitialAdReady()) {
					interstitial.showIntersitialAd(ExampleActivity.this);
				}
			}

			public void OnAdCancel() {
				print("interstitial OnAdCancel");
			}

			public void OnAdFailed() {
				print("interstitial OnAdFailed");
			}

			public void OnAdClicked() {
				print("interstitial OnAdClicked");
			}
		});
		interstitial.loadInterstitialAdView();
	}

	private static void print(String callback) {
		System.out.println("ExampleActivity: " + callback);
	}
}
