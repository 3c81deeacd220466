/*
 * Runs tasks in the background with a cap on concurrent workers. enqueue adds a task unless a task
 * with an equal key and subKey is already pending or running, then starts a WorkerTask when below
 * the cap or for urgent priorities. Each worker keeps taking pending tasks until none remain or
 * too many workers run. runningCount counts live workers and goes down when one exits.
 */
package cn.elvetro.manga.util;

import java.util.LinkedList;
import java.util.List;

public class TaskQueue {
    public interface Task {
        public int getKey();
        public int getSubKey();

        public void execute();
    }

    private final List<Task> pendingTasks = new LinkedList<Task>();
    private final List<Task> runningTasks = new LinkedList<Task>();

    private int runningCount = 0;
    private int maxConcurrent = 1;

    public TaskQueue() {

    }

    public TaskQueue(int maxConcurrent) {
        this.maxConcurrent = maxConcurrent;
    }

    private Task pollPendingTask() {
        synchronized (pendingTasks) {
            // A worker that gets null here takes itself off runningCount. E.g. with maxConcurrent
            // 1, an urgent task raises the count to 2, and the next poll finding it above 1 ends
            // one worker.
            if (runningCount > maxConcurrent || pendingTasks.size() == 0) {
                --runningCount;
                return null;
            }
            return pendingTasks.remove(0);
        }
    }

    private void addRunningTask(Task t) {
        synchronized (runningTasks) {
            runningTasks.add(t);
        }
    }

    private void removeRunningTask(Task t) {
        synchronized (runningTasks) {
            runningTasks.remove(t);
        }
    }

    public void clearPendingTasks() {
        synchronized (pendingTasks) {
            StringBuilder sbIds = new StringBuilder();
            for (Task t : pendingTasks) {
                sbIds.append(":");
                sbIds.append(t.getKey());
                sbIds.append(",");
                sbIds.append(t.getSubKey());
            }
            // Only pending tasks are dropped; tasks already running finish.
            pendingTasks.clear();
        }
    }

    public synchronized void enqueue(Task task, int priority) {
        if (isQueued(task)) {
            return;
        }

        // high priority tasks go to the front of the queue
        synchronized (pendingTasks) {
            // Below 6 appends to the tail, and 6 and up goes to the head, so the latest
            // high-priority task runs next.
            if (priority < 6) {
                pendingTasks.add(task);
            } else {
                pendingTasks.add(0, task);
            }
        }

        // Priority 9 and up starts a worker even at the cap.
        if (priority >= 9 || runningCount < maxConcurrent){
            ++runningCount;
            new WorkerTask().executeTask(new Void[0]);
        }
    }

    public synchronized boolean isQueued(Task task) {
        int key = task.getKey();
        // Key 0 turns off the duplicate check, so such tasks are always queued.
        if (key == 0) {
            return false;
        }

        int subKey = task.getSubKey();
        synchronized (runningTasks) {
            for (Task t : runningTasks) {
                if (t.getKey() == key && t.getSubKey() == subKey) {
                    return true;
                }
            }
        }

        synchronized (pendingTasks) {
            for (Task t : pendingTasks) {
                if (t.getKey() == key && t.getSubKey() == subKey) {
                    return true;
                }
            }
        }

        return false;
    }

    private class WorkerTask extends BaseAsyncTask {
        protected Void runTasks(Void... vs) {
            while (true) {
                Task task = pollPendingTask();
                if (task == null) {
                    break;
                }

                // While it executes, the task is in runningTasks, so isQueued still treats a
                // matching task as a duplicate.
                addRunningTask(task);
                task.execute();
                removeRunningTask(task);
            }

            return null;
        }

        @Override
        protected Object doInBackground(Object[] os) {
            return runTasks((Void[]) os);
        }
    }
}
