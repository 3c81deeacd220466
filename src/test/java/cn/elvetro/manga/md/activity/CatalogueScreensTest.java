/*
 * Drives the catalogue screens under Robolectric against a local server that each test starts in
 * setup and stops in teardown. It covers the manga detail for manga 1001, its favourite button,
 * the chapter list and the history entry a chapter tap leaves, a topic's grid and the search
 * screen. Each test opens a screen through Screens.open and then polls with Screens.runUntil,
 * because the assertions only hold once the screen has filled in the data it loaded.
 */
package cn.elvetro.manga.md.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import cn.elvetro.manga.md.fragment.FragmentSearchResult;
import cn.elvetro.manga.ui.ActivityBukaReader;
import cn.elvetro.wbk.ui.R;
import cn.elvetro.manga.ui.AppLauncher;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A manga's detail as routes and lists open it, adding it to the favourites, and a search.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueScreensTest {
	/**
	 * Created in startServer and stopped in stopServer, so each test talks to its own server
	 * instance.
	 */
	private LocalServer server;

	@Before
	public void startServer() throws Exception {
		server = LocalServer.startForApp();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void detailShowsTheMangaAndItsChapters() throws Exception {
		// newIntent gets manga id 1001 and passes 0 and an empty string as its other two
		// arguments; all three detail tests open the screen with this same intent.
		ActivityMangaDetail detail = Screens.open(ActivityMangaDetail.class,
				ActivityMangaDetail.newIntent(RuntimeEnvironment.getApplication(), 1001, 0, ""));
		// The title check gates the content checks that follow, which read detail_content without
		// waiting again.
		assertTrue(Screens.runUntil(() -> "星河剑客".contentEquals(detail.getTitle()), 10000));
		assertTrue(AppLauncher.texts(detail.findViewById(R.id.detail_content)).contains("林山"));
		// Its popularity, from data.json.
		assertTrue(AppLauncher.texts(detail.findViewById(R.id.detail_content))
				.contains(detail.getString(R.string.detailPopularText, "5200")));
	}

	@Test
	public void favouriteFromTheDetail() throws Exception {
		ActivityMangaDetail detail = Screens.open(ActivityMangaDetail.class,
				ActivityMangaDetail.newIntent(RuntimeEnvironment.getApplication(), 1001, 0, ""));
		// The test waits until the favourite button can be found before clicking it; the toast is
		// read straight after the click.
		assertTrue(Screens.runUntil(() -> detail.findViewById(R.id.favorite) != null, 10000));
		Screens.click(detail.findViewById(R.id.favorite));
		assertEquals(detail.getString(R.string.detailFavTips), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readingFromTheDetailIsKeptInTheHistory() throws Exception {
		ActivityMangaDetail detail = Screens.open(ActivityMangaDetail.class,
				ActivityMangaDetail.newIntent(RuntimeEnvironment.getApplication(), 1001, 0, ""));
		View content = detail.findViewById(R.id.detail_content);
		// The chapter row is looked up again for the click because the result found inside the
		// lambda is not kept.
		assertTrue(Screens.runUntil(() -> Screens.findByText(content, "第1话 出发") != null, 10000));
		Screens.click(Screens.findByText(content, "第1话 出发"));
		// Only the started intent is checked and the reader is never opened, yet the history below
		// must list one entry, so the test expects the entry to be recorded by the tap on the
		// detail itself.
		assertEquals(ActivityBukaReader.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

		ActivityMangaHistory history = Screens.open(ActivityMangaHistory.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityMangaHistory.class));
		RecyclerView list = history.findViewById(R.id.histories);
		// Exactly one entry: the single chapter tapped above.
		assertTrue(Screens.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, 5000));
	}

	@Test
	public void topicListsItsManga() throws Exception {
		// The topic id and its title are passed as the key_pid and key_title extras.
		ActivityTopicDetail topic = Screens.open(ActivityTopicDetail.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityTopicDetail.class)
						.putExtra("key_pid", 1).putExtra("key_title", "编辑推荐"));
		RecyclerView grid = topic.findViewById(R.id.recycler_view);
		// The first manga is the header, the other two are cells.
		assertTrue(Screens.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3, 10000));
	}

	@Test
	public void searchListsTheMatchingManga() throws Exception {
		ActivitySearch search = Screens.open(ActivitySearch.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivitySearch.class));
		EditText input = search.findViewById(R.id.input);
		// Setting the text does not search on its own; the IME_ACTION_SEARCH editor action starts
		// the search, as the keyboard's search key would.
		input.setText("剑客");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(Screens.runUntil(() -> {
			// The result fragment is looked up by its tag on every poll, since it must be added
			// and its view created before the text check can pass.
			Fragment result = search.getSupportFragmentManager().findFragmentByTag(FragmentSearchResult.TAG);
			return result != null && result.getView() != null && AppLauncher.texts(result.getView()).contains("星河剑客");
		}, 10000));
	}
}
