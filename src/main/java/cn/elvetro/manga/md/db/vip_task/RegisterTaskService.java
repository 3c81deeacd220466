package cn.elvetro.manga.md.db.vip_task;

import org.greenrobot.greendao.identityscope.IdentityScopeType;

import java.util.Date;
import java.util.List;

/**
 * The VIP tasks' local records: the task's app and how long it has been played.
 */
public class RegisterTaskService {
	private RegisterTaskDao dao;

	public RegisterTaskService() {
		dao = new DaoMaster(VipTaskDataBaseHelper.getInstance().getWritableDatabase())
				.newSession(IdentityScopeType.None).getRegisterTaskDao();
	}

	public void save(RegisterTask task) {
		dao.insertOrReplace(task);
	}

	public RegisterTask getTask(int id) {
		return dao.load(id);
	}

	public List<RegisterTask> getAllTasks() {
		return dao.loadAll();
	}

	/**
	 * The app of the task is being opened: the first opening starts the timing.
	 */
	public RegisterTask beginTask(int id) {
		RegisterTask task = getTask(id);
		if (task == null) {
			task = new RegisterTask();
			task.setId(id);
		}
		if (task.getStartTime() == null) {
			task.setStartTime(new Date());
			save(task);
		}
		return task;
	}

	/**
	 * The app of the task was seen running: the timing reaches now.
	 */
	public void completeTask(int id) {
		RegisterTask task = getTask(id);
		if (task == null) {
			task = new RegisterTask();
			task.setId(id);
		}
		Date now = new Date();
		if (task.getStartTime() == null) {
			task.setStartTime(now);
		}
		task.setEndTime(now);
		save(task);
	}

	public void deleteAll() {
		dao.deleteAll();
	}
}
