/*
 * Schedules timed tasks keyed by an integer id and reports their countdowns to registered
 * ProgressListeners. watchInstall queues a task and wakes a background checker thread, which
 * checks each pending task's process name through ProcessChecker. When the process is seen, the
 * checker completes the task in RegisterTaskService and starts its countdown timer. startTiming
 * skips the wait and starts a timer at once. Each timer sends a start event, per-second progress
 * and a final result to every listener. The three lists each have their own monitor, and the
 * pending lock is taken before the running lock, never the reverse.
 */
package cn.elvetro.manga.service;

import android.os.Build;
import android.os.ConditionVariable;
import android.os.CountDownTimer;

import cn.elvetro.manga.md.db.vip_task.RegisterTaskService;
import cn.elvetro.manga.service.DownloadContracts.ProgressListener;
import cn.elvetro.manga.service.DownloadContracts.SchedulerListener;
import cn.elvetro.manga.util.ProcessChecker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tasks wait in pendingTasks until their process name is seen running, then move to runningTasks
 * as countdown timers. Each id is added to a list at most once, since watchInstall and startRunningTask
 * check for it first.
 */
public class DownloadScheduler implements SchedulerListener {
    private RegisterTaskService registerService = new RegisterTaskService();
    private final List<PendingTask> pendingTasks = new ArrayList<>();
    private final List<RunningTask> runningTasks = new ArrayList<>();
    private final List<ProgressListener> listeners = new ArrayList<>();
    /**
     * There is one checker thread for the whole scheduler, and watchInstall starts it on first
     * use.
     */
    private PendingChecker checker = new PendingChecker();

    /**
     * The second value is the task's size, which RunningTask also uses as its countdown length in
     * milliseconds.
     */
    private void notifyProgress(int id, long totalBytes) {
        synchronized(listeners) {
            for (ProgressListener listener : listeners) {
                listener.onRegisterStart(id, totalBytes);
            }
        }
    }

    private void notifyStatus(int id, long totalBytes, int status) {
        synchronized(listeners) {
            for (ProgressListener listener : listeners) {
                listener.onRegisterResult(id, totalBytes, status);
            }
        }
    }

    private void notifyRemaining(int id, long remainingMillis, long totalBytes) {
        synchronized(listeners) {
            for (ProgressListener listener : listeners) {
                listener.onRegisterProgress(id, remainingMillis, totalBytes);
            }
        }
    }

    /**
     * The timer is started and announced only when no running task has the same id, so a repeat
     * request for a running id does nothing. checkPendingTasks calls this while holding the
     * pending lock; this method takes only the running lock.
     */
    private void startRunningTask(RunningTask task, int taskId, String processName, long startedMillis) {
        if (!isRunning(taskId)) {
            task.start();
            notifyProgress(taskId, startedMillis);
            synchronized(runningTasks) {
                runningTasks.add(task);
            }
        }
    }

    private boolean hasPendingTask(int taskId) {
        synchronized(pendingTasks) {
            for (PendingTask task : pendingTasks) {
                if (task.id == taskId) {
                    return true;
                }
            }
            return false;
        }
    }

    private boolean isRunning(int taskId) {
        synchronized(runningTasks) {
            for (RunningTask task : runningTasks) {
                if (task.taskId == taskId) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Runs on the checker thread. A task whose process is found is completed, its prebuilt timer
     * is started, and only then is it removed. A task still waiting is kept until it is five
     * minutes old, then dropped with no listener event. Math.abs makes a clock moved five minutes
     * backward count as expired as well.
     */
    private void checkPendingTasks() {
        synchronized(pendingTasks) {
            Iterator<PendingTask> iterator = pendingTasks.iterator();
            while (iterator.hasNext()) {
                PendingTask pending = iterator.next();
                if (ProcessChecker.isProcessRunning(pending.name)) {
                    registerService.completeTask(pending.id);
                    startRunningTask(pending.timer, pending.id, pending.name, pending.size);
                    iterator.remove();
                } else if (Math.abs(System.currentTimeMillis() - pending.addedTime) >= 300000L) {
                    // give up on tasks that have waited five minutes
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Cancels all running timers and signals the checker thread to stop, while pending tasks stay
     * in their list.
     */
    public void start() {
        cancelAll();
        checker.stopChecker();
    }

    @Override
    public void watchInstall(int taskId, String processName, long size) {
        if (!hasPendingTask(taskId)) {
            synchronized(pendingTasks) {
                pendingTasks.add(new PendingTask(taskId, processName, size));
            }
            checker.wakeChecker();
            // A Thread can be started only once, so later calls only wake it. Once its loop has
            // ended after stopChecker, it is not restarted.
            if (checker.getState() == Thread.State.NEW) {
                checker.start();
            }
        }
    }

    @Override
    public void startTiming(int taskId, String processName, long size) {
        RunningTask task = new RunningTask(taskId, processName, size);
        startRunningTask(task, taskId, processName, size);
    }

    @Override
    public void addListener(ProgressListener listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(ProgressListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * A cancelled CountDownTimer never reaches onFinish, so the list is cleared here and no result
     * event is sent for these tasks.
     */
    public void cancelAll() {
        synchronized(runningTasks) {
            for (RunningTask task : runningTasks) {
                task.cancel();
            }
            runningTasks.clear();
        }
    }

    /**
     * A waiting task. addedTime starts its five-minute wait, and the timer is built up front on
     * the watchInstall caller's thread so that checkPendingTasks only has to start it.
     */
    private class PendingTask {
        int id;
        String name;
        long size;
        long addedTime;
        RunningTask timer;

        public PendingTask(int id, String name, long size) {
            this.id = id;
            this.name = name;
            this.size = size;
            addedTime = System.currentTimeMillis();
            this.timer = new RunningTask(id, name, size);
        }
    }

    /**
     * Background loop that drains pendingTasks. The condition variable lets watchInstall end a 2 s
     * wait early.
     */
    private class PendingChecker extends Thread {
        private ConditionVariable wakeLock = new ConditionVariable();

        /**
         * Interrupts the loop and also opens the condition, so a wait that is blocking returns.
         */
        public void stopChecker() {
            interrupt();
            wakeLock.open();
        }

        public void wakeChecker() {
            wakeLock.open();
        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                checkPendingTasks();
                // Resetting after each scan makes the next block wait for a new open instead of
                // returning at once on an old signal.
                wakeLock.close();
                // With nothing pending, sleep until watchInstall or stopChecker opens the variable.
                // Otherwise poll every 2 s for the process to appear.
                if (pendingTasks.isEmpty()) {
                    wakeLock.block();
                } else {
                    wakeLock.block(2000L);
                }
            }
        }
    }

    /**
     * Countdown whose length is the task's size in milliseconds, ticking once every 1000 ms.
     */
    private class RunningTask extends CountDownTimer {
        private int taskId;
        private String taskName;
        private long totalMillis;

        public RunningTask(int taskId, String taskName, long totalMillis) {
            super(totalMillis, 1000L);
            this.taskId = taskId;
            this.taskName = taskName;
            this.totalMillis = totalMillis;
        }

        @Override
        public void onFinish() {
            // Status 0 means completed. Status 1 means the process was gone when the time ran out.
            // From API 24 the process is not checked, so the result is always 0.
            int status = 1;
            if (Build.VERSION.SDK_INT >= 24 || ProcessChecker.isProcessRunning(taskName)) {
                registerService.completeTask(taskId);
                status = 0;
            }
            synchronized(runningTasks) {
                // Removing itself frees the id, so a later startTiming for it can start a new
                // timer.
                runningTasks.remove(this);
            }
            notifyStatus(taskId, totalMillis, status);
        }

        @Override
        public void onTick(long remaining) {
            // remaining is the number of milliseconds left, reported about once a second.
            notifyRemaining(taskId, remaining, totalMillis);
        }
    }
}
