/*
 * Checks that both routers turn a link into a started screen, using a plain Robolectric activity
 * as the caller and reading its started intents back in order from its shadow. setUp clears the
 * session, so every test begins signed out. Each routed link is followed by next, which pulls the
 * oldest started intent and asserts its target class. The last test routes only links that must be
 * refused and expects no intent at all.
 */
package cn.elvetro.manga.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.elvetro.manga.md.activity.ActivityBukaWallet;
import cn.elvetro.manga.md.activity.ActivityMangaDetail;
import cn.elvetro.manga.md.activity.ActivityMangaHistory;
import cn.elvetro.manga.md.activity.ActivityTagMangaList;
import cn.elvetro.manga.md.activity.ActivityUserLogin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Links opening screens: buka:// actions through DeepLinkRouter, numeric link types through
 * LinkRouter, in the phone build.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest {
	private Activity screen;
	private ShadowActivity shadow;

	@Before
	public void setUp() {
		// Links are opened from a screen, as the app does.
		screen = Robolectric.buildActivity(Activity.class).setup().get();
		shadow = shadowOf(screen);
		UserSession.getInstance().clearUser(RuntimeEnvironment.getApplication());
	}

	/**
	 * Each call consumes one intent, so calls must come in routing order; if nothing was started,
	 * the null intent makes the test fail with an exception.
	 */
	private Intent next(Class<?> target) {
		Intent intent = shadow.getNextStartedActivity();
		assertEquals(target.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void bukaActionsOpenTheirScreens() {
		Bundle data = new Bundle();
		// refer and refer_param in the extra bundle reach the detail screen renamed as ref and
		// ref_param.
		data.putInt("refer", 7);
		data.putString("refer_param", "banner");
		DeepLinkRouter.route(screen, "buka://manga?id=1001", data);
		Intent detail = next(ActivityMangaDetail.class);
		assertEquals(1001, detail.getIntExtra("mangaId", 0));
		assertEquals(7, detail.getIntExtra("ref", 0));
		assertEquals("banner", detail.getStringExtra("ref_param"));

		// Path form: the manga id comes from the path instead of a query parameter.
		DeepLinkRouter.route(screen, "buka://detail/manga/1002", null);
		assertEquals(1002, next(ActivityMangaDetail.class).getIntExtra("mangaId", 0));

		DeepLinkRouter.route(screen, "buka://wallet", null);
		next(ActivityBukaWallet.class);

		DeepLinkRouter.route(screen, "buka://register", null);
		// register opens the login screen with key_start_for_register set to true.
		assertTrue(next(ActivityUserLogin.class).getBooleanExtra("key_start_for_register", false));
	}

	@Test
	public void linkTypesOpenTheirScreens() {
		Bundle data = new Bundle();
		data.putInt("refer", 4);
		// Type 1 with a numeric value opens the detail screen for that id, and refer is passed on
		// as ref, just as DeepLinkRouter does.
		LinkRouter.dispatch(screen, 1, "1003", data);
		Intent detail = next(ActivityMangaDetail.class);
		assertEquals(1003, detail.getIntExtra("mangaId", 0));
		assertEquals(4, detail.getIntExtra("ref", 0));

		// Type 28 passes its value on as the tag; type 29 opens history with an empty value.
		LinkRouter.dispatch(screen, 28, "热血", null);
		assertEquals("热血", next(ActivityTagMangaList.class).getStringExtra("tag"));

		LinkRouter.dispatch(screen, 29, "", null);
		next(ActivityMangaHistory.class);
	}

	@Test
	public void malformedOrUnknownLinksOpenNothing() {
		// Wrong scheme, a non-numeric id and a missing id are each dropped.
		DeepLinkRouter.route(screen, "http://manga?id=1001", null);
		DeepLinkRouter.route(screen, "buka://manga?id=abc", null);
		DeepLinkRouter.route(screen, "buka://manga", null);
		// A non-numeric value for type 1, type 8 and unknown type 99 open nothing either.
		LinkRouter.dispatch(screen, 1, "abc", null);
		LinkRouter.dispatch(screen, 8, "1001", null);
		LinkRouter.dispatch(screen, 99, "1001", null);
		// a trailing comma leaves no second field
		LinkRouter.dispatch(screen, 2, "5,", null);
		LinkRouter.dispatch(screen, 5, "3,", null);
		LinkRouter.dispatch(screen, 6, "5,", null);
		// One null check covers every call above, since any intent started by them would still be
		// queued.
		assertNull(shadow.getNextStartedActivity());
	}
}
