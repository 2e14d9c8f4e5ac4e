/*
 * Gives the view tests shared host-side helpers: a test ad server whose address goes into
 * teltara.server so that WebUtil.getServerUrl sends requests there, an alternative server with a
 * fixed body, a started activity, counters over recorded requests, a main-looper wait loop,
 * network control and a listener that records events. Tests call activity() or server() first so
 * the property is set before any view starts a request; answering replaces the property until back
 * restores it.
 */
package com.teltara.AdView;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.teltara.Listener.AdBannerListener;
import com.teltara.Listener.AdFullscreenListener;
import com.teltara.Listener.AdInterstitiaListener;
import com.teltara.Listener.InterstitialVideoAdListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.AdServer;

/** The host's part in the tests: the stand-in server, an activity, a listener that records, waiting for the views' threads. */
class AdTestSupport {
	private static AdServer server;

	/** The stand-in, started once a sandbox, with teltara.server pointed at it. */
	static AdServer server() throws IOException {
		if (server == null) {
			// Port 0 lets the system choose a free port, which the URL then carries.
			server = new AdServer(0);
			System.setProperty("teltara.server", server.url());
		}
		return server;
	}

	/** A server that answers each request with that body once the gate is open; teltara.server points at it. */
	static HttpServer answering(String body, CountDownLatch gate) throws IOException {
		HttpServer answering = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets the same handler, which blocks on the gate: a latch of 0 answers at
		// once, while a held latch keeps requests pending.
		answering.createContext("/", exchange -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		answering.start();
		System.setProperty("teltara.server", "http://127.0.0.1:" + answering.getAddress().getPort());
		return answering;
	}

	/** Stops it and points teltara.server at the stand-in again. */
	static void back(HttpServer answering) throws IOException {
		answering.stop(0);
		System.setProperty("teltara.server", server().url());
	}

	static Activity activity() throws IOException {
		server();
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** How many ad requests the stand-in got for that slot. */
	static long requestsFor(AdServer server, String slot) {
		// Matches the raw JSON pair, so an empty slot counts only the requests whose slotId is
		// exactly empty.
		return server.requests.stream().filter(r -> r.contains("\"slotId\":\"" + slot + "\"")).count();
	}

	/** Idles the main looper until the condition holds, while the views' threads work. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The 15 second deadline fails the test with an AssertionError instead of letting it hang.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Idling runs the callbacks posted to the main looper, and the sleep gives background
			// threads time between checks.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** null: no network; else a connected network of that type. */
	static void network(Integer type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the views see no connection.
		shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	static class Events implements AdBannerListener, AdFullscreenListener, AdInterstitiaListener,
			InterstitialVideoAdListener {
		/**
		 * The list is synchronized so that callbacks adding events and test reads do not race.
		 */
		final List<String> list = Collections.synchronizedList(new ArrayList<>());

		public void OnAdReady() {
			list.add("ready");
		}

		public void OnAdCancel() {
			list.add("cancel");
		}

		public void OnAdFailed() {
			list.add("failed");
		}

		public void OnAdClicked() {
			list.add("clicked");
		}

		int count(String event) {
			return Collections.frequency(list, event);
		}

		String last() {
			// Returns null when nothing has been recorded yet.
			return list.isEmpty() ? null : list.get(list.size() - 1);
		}
	}
}
