/*
 * Checks the tablet start path. With AppLauncher.asTablet applied and the local server running,
 * the splash must hand on to HDActivityMain, whose pager tabbar shows four tabs with the given
 * titles in order.
 */
package cn.elvetro.manga.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import cn.elvetro.common.widget.ViewBukaPagerTabbar;
import cn.elvetro.common.widget.ViewBukaViewPager;
import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.ui.hd.HDActivityMain;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import android.widget.TextView;

/**
 * The tablet build: with the manifest's vertype meta-data at 1, the launcher leads to the tablet main
 * screen with its four tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class TabletStartTest {
	/**
	 * Started before each test and stopped after it.
	 */
	private LocalServer server;

	@Before
	public void startAsTablet() throws Exception {
		server = LocalServer.startForApp();
		AppLauncher.asTablet();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void launcherOpensTabletMainScreenWithFourTabs() throws Exception {
		// isOfficialVersion must hold in the tablet setup as well.
		assertTrue(VersionType.isOfficialVersion());
		Intent main = AppLauncher.startSplash(15000);
		// A null intent means the splash handed on to nothing within the 15000 given to
		// startSplash.
		assertNotNull("the splash never ended", main);
		assertEquals(HDActivityMain.class.getName(), main.getComponent().getClassName());

		Activity activity = AppLauncher.open(main, 2000);
		ViewBukaViewPager pager = (ViewBukaViewPager) activity.findViewById(R.id.buka_viewPager);
		ViewBukaPagerTabbar tabbar = pager.getPagerTabber();
		assertEquals(4, tabbar.getTabCount());
		String[] titles = {"推荐", "排行", "分类", "我的"};
		// Titles are compared by tab index, so order counts as well as text.
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) tabbar.getTabView(i).findViewById(R.id.text)).getText().toString());
		}
	}
}
