/*
 * Reacts to the download of an app offered by a task item. On start it replaces any notification
 * for the app with a download notice. A successful finish removes the notice and installs the APK
 * saved in the apps directory under the MD5 of the file name. It may then ask the scheduler
 * listener, on the main thread, to watch the install, reports the mission to the API and logs a
 * stat event. A failed finish shows a notice with state 2.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.os.Build;

import cn.elvetro.manga.md.db.vip_task.RegisterTask;
import cn.elvetro.manga.md.db.vip_task.RegisterTaskService;
import cn.elvetro.manga.md.model.task.TaskItem;
import cn.elvetro.manga.md.image.ThreadUtils;
import cn.elvetro.manga.service.DownloadContracts;
import cn.elvetro.manga.ui.NotificationHelper;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.Md5Util;
import cn.elvetro.manga.util.PackageUtils;

public class RegisterTaskCallback implements DownloadContracts.DownloadCallback {

    private Context context;
    private TaskItem taskModel;
    private DownloadContracts.SchedulerListener callback;
    private RegisterTaskService taskService;

    public RegisterTaskCallback(Context context, TaskItem taskModel, DownloadContracts.SchedulerListener callback) {
        this.taskModel = taskModel;
        // Keeps only the application context, so the callback does not hold on to a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.taskService = new RegisterTaskService();
    }

    @Override
    public void onDownloadStart(String filename) {
        NotificationHelper.cancelNotification(context, taskModel.app.appId);
        NotificationHelper.showDownloadNotice(context, taskModel.app.appId, taskModel.app.name, 1);
    }

    @Override
    public void onDownloadFinished(String filename, int ret) {
        NotificationHelper.cancelNotification(context, taskModel.app.appId);
        if(ret == 0) {
            String file = String.format("%s%s.apk", AppPaths.getAppsDir(), Md5Util.md5(filename));
            // Nothing further happens when the file is missing or empty.
            if (FileUtils.hasContent(file)) {
                PackageUtils.installApk(context, file);
                RegisterTask task = taskService.getTask(taskModel.id);
                // Counts as quick when the task is unknown, lacks either time, or end minus start
                // (getTime values) is below its duration. For example, start 1000, end 4000 and
                // duration 5000 give 3000 < 5000, which is quick.
                boolean isQuickRegister =
                        (task == null || (task.getStartTime() == null || task.getEndTime() == null ||
                                task.getEndTime().getTime() - task.getStartTime().getTime() < task.getDuration()));
                // Install watching is set up only below Android N.
                boolean isQuickRegisterListenerAvailable = Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
                if (isQuickRegister && isQuickRegisterListenerAvailable) {
                    if (callback != null) {
                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Passes playtime multiplied by 1000, so 30 becomes 30000.
                                callback.watchInstall(taskModel.id, taskModel.app.bootParam, taskModel.playtime * 1000);
                            }
                        });
                    }
                }
                int gender = UserSession.getInstance().getUserInfo().getUserId();
                String nickname = UserSession.getInstance().getUserInfo().getNickname();
                new ApiClient().getMissionCount(gender, nickname, taskModel.id);
                StatEvents.reportApp(taskModel.app.appId, 4, 0);
            }
        } else {
            NotificationHelper.showDownloadNotice(context, taskModel.app.appId, taskModel.app.name, 2);
        }
    }

    @Override
    public boolean onDownloadProgress(String url, int length, int md5) {
        // Returns true for every progress report without acting on it.
        return true;
    }
}
