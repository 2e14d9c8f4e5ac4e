/*
 * Caches ad creatives as files in a teltara folder on external storage: interstitial videos
 * downloaded over HTTP and splash images saved as PNG. Every path goes through getDir, so when
 * storage is not mounted the path getters return null and the save methods throw IOException
 * instead of writing. Splash images use three numbered files, and saveFullscreen writes to the
 * number after the one the caller read, so the next launch reads what this launch saved.
 */
package com.teltara.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 广告素材的本地缓存，存放在外部存储的teltara目录下
 */
public class FileUtil {

	// 缓存目录，没有外部存储时返回null
	private static File getDir() {
		// Checked first so that no directory is created or returned while storage is unavailable.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), "teltara");
		dir.mkdirs();
		return dir;
	}

	/**
	 * 第n个插屏视频的路径，没有外部存储时返回null
	 */
	public static String getInterstitialVideoPath(int n) {
		File dir = getDir();
		return dir == null ? null : new File(dir, "video" + n + ".mp4").getPath();
	}

	/**
	 * 下载视频保存为第n个插屏视频
	 */
	public static void saveInterstitialVideo(Context context, String url, int n) throws IOException {
		String path = getInterstitialVideoPath(n);
		if (path == null) {
			throw new IOException("没有外部存储");
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("下载视频失败，返回码:" + connection.getResponseCode());
		}
		InputStream in = connection.getInputStream();
		OutputStream out = new FileOutputStream(path);
		try {
			byte[] buffer = new byte[8192];
			int len;
			// Copies in 8 KB chunks until read reports the end of the stream with -1.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			out.close();
			in.close();
		}
	}

	// 第n张开屏图片的文件
	private static File getFullscreenFile(int n) {
		File dir = getDir();
		return dir == null ? null : new File(dir, "fullscreen" + n + ".png");
	}

	/**
	 * 读取第n张开屏图片，没有时返回null
	 */
	public static Bitmap getFullscreen(int n) {
		File file = getFullscreenFile(n);
		if (file == null || !file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	/**
	 * 保存开屏图片：n为启动时读到的编号(0到3)，图片存为下次启动读取的编号1、2、3、1
	 */
	public static void saveFullscreen(Bitmap bitmap, int n) throws IOException {
		// Maps the read number to the next slot: 0 gives 1, 1 gives 2, 2 gives 3 and 3 wraps to 1,
		// so a launch that read slot n does not overwrite slot n.
		File file = getFullscreenFile(n % 3 + 1);
		if (file == null) {
			throw new IOException("没有外部存储");
		}
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
