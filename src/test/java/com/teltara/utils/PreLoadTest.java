package com.teltara.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.os.Build;

import com.teltara.bean.AdRequestBean;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreLoadTest {

	@Test
	public void fillsTheBeanFromTheDevice() {
		Application app = RuntimeEnvironment.getApplication();
		AdRequestBean bean = new PreLoad().preLoad(app, "slot-1", "app-1", 320, 50);
		assertEquals("slot-1", bean.slotId);
		assertEquals("app-1", bean.appId);
		assertEquals(320, bean.width);
		assertEquals(50, bean.height);
		assertEquals(app.getResources().getDisplayMetrics().widthPixels, bean.screenWidth);
		assertEquals(app.getResources().getDisplayMetrics().heightPixels, bean.screenHeight);
		assertEquals(app.getPackageName(), bean.packageName);
		assertEquals(Build.VERSION.RELEASE, bean.osVersion);
		assertEquals(TimeZone.getDefault().getID(), bean.timeZone);
		// 每次请求一个新的竞价ID
		assertNotEquals(bean.bid, new PreLoad().preLoad(app, "slot-1", "app-1", 320, 50).bid);
	}
}
