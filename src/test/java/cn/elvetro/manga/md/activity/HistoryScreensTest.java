/*
 * Deletes one saved entry from each of two local lists, reading history and system messages,
 * through a long-click menu. Each test seeds two records, opens the screen, and waits until the
 * adapter shows both. It then forces a layout so that view holders exist, long-clicks the first
 * row and picks a menu item. No server is started here. The records are written straight through
 * MangaHistoryTable and SystemMessageService.
 */
package cn.elvetro.manga.md.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.md.db.sys_msg.SystemMessage;
import cn.elvetro.manga.md.db.sys_msg.SystemMessageService;
import cn.elvetro.wbk.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

/**
 * Reading history and system messages: one entry deleted from its item menu.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreensTest {

	@Test
	public void historyEntryIsDeletedFromItsMenu() throws Exception {
		// Two manga read, as the reader records them.
		MangaHistoryTable.saveHistory(RuntimeEnvironment.getApplication(), 1001, 1, "星河剑客", "第1话", "", 2, "2026-12-01", 0);
		// Two distinct manga ids give two rows. The count of 2 checked below depends on both being
		// kept.
		MangaHistoryTable.saveHistory(RuntimeEnvironment.getApplication(), 1002, 1, "樱花街的信", "第1话", "", 2, "2026-12-01", 0);
		ActivityMangaHistory history = Screens.open(ActivityMangaHistory.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityMangaHistory.class));
		final RecyclerView list = history.findViewById(R.id.histories);
		// The adapter may be set or filled after setup, so both a non-null adapter and the count
		// are waited for.
		assertTrue(Screens.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 5000));
		// A RecyclerView creates view holders only during layout. Without this explicit measure
		// and layout, findViewHolderForAdapterPosition would return null.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		// A long click on the row brings up its item menu as an AlertDialog.
		list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The third entry deletes this record.
		shadowOf(menu).clickOnItem(2);
		// The removal is polled for, since the adapter count may drop only after the looper runs.
		assertTrue(Screens.runUntil(() -> list.getAdapter().getItemCount() == 1, 5000));
	}

	@Test
	public void systemMessageIsDeletedFromItsMenu() throws Exception {
		// The same service instance is used to seed the messages and, at the end, to read back
		// what is left.
		SystemMessageService messages = new SystemMessageService();
		// The two dates are 1 s and 5 s after the epoch, so the second message is the newer one.
		messages.save(new SystemMessage(1, "维护通知", "今晚停机维护", new Date(1000L), "", 0, "", false, 0));
		messages.save(new SystemMessage(2, "新功能", "支持夜间模式", new Date(5000L), "", 0, "", false, 0));
		ActivitySystemMessage screen = Screens.open(ActivitySystemMessage.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivitySystemMessage.class));
		final RecyclerView list = screen.findViewById(R.id.recycler_view);
		assertTrue(Screens.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 5000));
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		// Here the long click goes to the row's R.id.layout child, not to the item view itself as
		// in the history test.
		list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Checked right after the menu click, with no polling.
		assertEquals(1, list.getAdapter().getItemCount());
		// The newest one was shown first and deleted.
		assertEquals(1, messages.loadAllSorted().size());
		// Only the 1 s message remains, so the row at position 0 was the 5 s one.
		assertEquals("维护通知", messages.loadAllSorted().get(0).getTitle());
	}
}
