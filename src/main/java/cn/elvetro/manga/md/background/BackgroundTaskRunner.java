/*
 * Sends user action reports off the calling thread through one shared single-thread executor, so
 * reports go out one at a time in the order they were submitted.
 */
package cn.elvetro.manga.md.background;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.UserSession;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundTaskRunner {

    private static BackgroundTaskRunner runner = new BackgroundTaskRunner();

    private ExecutorService executor;

    private BackgroundTaskRunner() {
        executor = Executors.newSingleThreadExecutor();
    }

    public static BackgroundTaskRunner getInstance() {
        return runner;
    }

    public void submitTask(int type, int payload) {
        // The user id and token are read when the task runs, not when it is submitted, and any
        // exception thrown inside stays in the discarded Future.
        executor.submit(() -> {
            ApiClient client = new ApiClient();
            client.reportAction(type, payload, UserSession.getInstance()
                    .getUserInfo().getUserId(), UserSession.getInstance().getUserInfo().getToken());
        });
    }
}
