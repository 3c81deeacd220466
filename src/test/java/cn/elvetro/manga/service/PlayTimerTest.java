/*
 * Binds the main service, registers a progress listener on its scheduler and times task 31 for
 * 3000 ms of a game's play, then runs the main looper past that time. The listener's events must
 * arrive as a start, at least one tick and a result of 0, and the task's stored record must then
 * carry an end time.
 */
package cn.elvetro.manga.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cn.elvetro.manga.md.db.vip_task.RegisterTask;
import cn.elvetro.manga.md.db.vip_task.RegisterTaskService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The VIP task timer that FragmentVipTasks gets from ServiceMain: the app's play time is counted
 * down, then the task's record is completed and the listener told.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTimerTest {

	@Test
	public void timerCountsDownAndCompletesTheTask() {
		// The controller is destroyed in the finally block, so the service is torn down even when
		// an assertion fails.
		ServiceController<ServiceMain> controller = Robolectric.buildService(ServiceMain.class).create();
		try {
			DownloadContracts.ServiceProvider provider = (DownloadContracts.ServiceProvider)
					controller.get().onBind(new Intent(RuntimeEnvironment.getApplication(), ServiceMain.class));
			final List<String> events = new ArrayList<String>();
			DownloadContracts.SchedulerListener scheduler = provider.getScheduler();
			scheduler.addListener(new DownloadContracts.ProgressListener() {
				@Override
				public void onRegisterStart(int id, long totalMillis) {
					events.add("start " + id);
				}

				@Override
				public void onRegisterProgress(int id, long remainingMillis, long totalMillis) {
					events.add("tick");
				}

				@Override
				public void onRegisterResult(int id, long totalMillis, int result) {
					events.add("result " + id + " " + result);
				}
			});
			// The task's record is begun before timing starts; the last assertion reads its end
			// time back from the same store.
			new RegisterTaskService().beginTask(31);

			scheduler.startTiming(31, "com.example.game", 3000);
			// Four seconds of looper time covers the 3000 ms count plus a margin for the final
			// tick and the result.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

			assertEquals("start 31", events.get(0));
			assertTrue(events.contains("tick"));
			assertEquals("result 31 0", events.get(events.size() - 1));
			RegisterTask task = new RegisterTaskService().getTask(31);
			assertNotNull(task.getEndTime());
		} finally {
			controller.destroy();
		}
	}
}
