/*
 * Drives RouteFactory against a Robolectric activity and reads the intent the route started from
 * that activity's shadow. The helper open calls startRoute and pops the next started intent, so
 * each call sees only its own route, and null there means nothing opened. The first test maps
 * route types to their screens and to the extras parsed from comma-separated or JSON data. The
 * second covers the external-browser mode, title fallbacks, an empty parameter, and data or types
 * that start nothing. Before each test, phoneBuild sets VersionType from the activity.
 */
package cn.elvetro.manga.md.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.md.activity.ActivityComicShow;
import cn.elvetro.manga.md.activity.ActivityShare;
import cn.elvetro.manga.md.model.json.JsonMap;
import cn.elvetro.manga.ui.ActivityCategory;
import cn.elvetro.manga.ui.ActivityWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * RouteFactory turns a server's ctrl_type and ctrl_param into the screen they name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RouteFactoryTest {
	/**
	 * Built with setup(), so the activity has been created, started and resumed before any route
	 * uses it.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Before
	public void phoneBuild() {
		// as the application sets it from the manifest
		VersionType.initVerType(activity);
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so a later call never sees an earlier
	 * route's start.
	 */
	private Intent open(int type, String data, JsonMap params) {
		RouteFactory.startRoute(activity, type, data, params);
		ShadowActivity shadow = shadowOf(activity);
		return shadow.getNextStartedActivity();
	}

	@Test
	public void routeTypesOpenTheirScreens() {
		// The data "1,3,热血漫画" is split on commas into func 1, param "3" and the title, as the
		// three asserts below show.
		Intent category = open(2, "1,3,热血漫画", null);
		assertEquals(ActivityCategory.class.getName(), category.getComponent().getClassName());
		assertEquals(1, category.getIntExtra("func", 0));
		assertEquals("3", category.getStringExtra("param"));
		assertEquals("热血漫画", category.getStringExtra("title"));

		Intent web = open(11, "http://127.0.0.1/a.html,活动", null);
		assertEquals(ActivityWebView.class.getName(), web.getComponent().getClassName());
		assertEquals("活动", web.getStringExtra("key_title"));

		Intent goods = open(5, "2,7", null);
		assertEquals(ActivityComicShow.class.getName(), goods.getComponent().getClassName());
		assertEquals(7, goods.getIntExtra("key_gid", 0));

		Intent share = open(26, "{\"way\":3,\"title\":\"标题\",\"url\":\"http://127.0.0.1/s\"}", null);
		assertEquals(ActivityShare.class.getName(), share.getComponent().getClassName());
		assertEquals(3, share.getIntExtra("way", 0));
	}

	@Test
	public void externalLinksAndUnusableDataAreHandledApart() {
		// The _open_mode=_external marker turns the link into an ACTION_VIEW intent and is cut
		// from the URL, which leaves the trailing '?'.
		Intent browser = open(3, "http://127.0.0.1/p?_open_mode=_external", null);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1/p?", browser.getDataString());

		// a category's title: from the extras, else its parameter
		JsonMap params = new JsonMap();
		params.putString("title", "参数标题");
		assertEquals("参数标题", open(2, "1,3", params).getStringExtra("title"));
		// An empty JsonMap has no title, so the title falls back to the parameter "3". With a
		// trailing comma, as in "1,", the parameter is the empty string.
		assertEquals("3", open(2, "1,3", new JsonMap()).getStringExtra("title"));
		assertEquals("", open(2, "1,", null).getStringExtra("param"));

		// goods of another kind, a category without its parameter, an unknown type: nothing opens
		assertFalse(RouteFactory.createRoute(5, "3,7", null).start(activity));
		assertFalse(RouteFactory.createRoute(2, "1", null).start(activity));
		assertNull(RouteFactory.createRoute(18, "x", null));
		// Confirms that none of the three cases above queued a start.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
