/*
 * Saves three system messages into the table that SysMsgDatabaseHelper opens, then checks
 * counting, ordering, marking read and deleting through SystemMessageService while no user is
 * signed in.
 */
package cn.elvetro.manga.md.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import cn.elvetro.manga.md.db.sys_msg.SysMsgDatabaseHelper;
import cn.elvetro.manga.md.db.sys_msg.SystemMessage;
import cn.elvetro.manga.md.db.sys_msg.SystemMessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

/**
 * The system messages' greenDAO table: those for everyone (uid 0) while nobody is signed in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SystemMessageTableTest {

	@Test
	public void messagesForEveryoneAreCountedSortedReadAndDeleted() {
		SysMsgDatabaseHelper.init(RuntimeEnvironment.getApplication());
		SystemMessageService messages = new SystemMessageService();
		messages.save(new SystemMessage(1, "旧", "a", new Date(1000L), "", 0, "", false, 0));
		messages.save(new SystemMessage(2, "新", "b", new Date(5000L), "", 0, "", false, 0));
		// Message 3 carries 99 as its last argument instead of 0, which keeps it out of the count:
		// only messages 1 and 2 are unread, giving 2.
		messages.save(new SystemMessage(3, "别人", "c", new Date(9000L), "", 0, "", false, 99));
		assertEquals(2, messages.countUnread());
		// Newest first: "新" at 5000 ms comes before "旧" at 1000 ms, and message 3 at 9000 ms is
		// not first, so the list leaves it out.
		assertEquals("新", messages.loadAllSorted().get(0).getTitle());
		messages.markAllRead();
		assertEquals(0, messages.countUnread());
		// After deleteById, loadById returns null for that id.
		messages.deleteById(2);
		assertNull(messages.loadById(2));
	}
}
