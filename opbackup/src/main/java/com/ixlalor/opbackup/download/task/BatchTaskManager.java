/*
 * Runs a batch of DownloadTasks on a pool of six threads and folds their results into one
 * ProgressInfo. Each task is wrapped in a ChildTask that counts down the shared latch when its
 * work ends or when it is cancelled, so a caller can block in awaitLatch and then call
 * checkSubTasks, which waits on every future in submission order. The latch is only ever set to
 * null here, so a subclass must assign one sized to the batch before submitting. Running wrappers
 * live in tasks and removed or cancelled ones in finishedTasks. reset cancels both and empties
 * them, while clearFutures empties the result list separately.
 */
package com.ixlalor.opbackup.download.task;

import android.util.Log;

import com.ixlalor.framework.log.Logger;
import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.utils.AppPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 批量任务管理
 */
public abstract class BatchTaskManager {
    public static final String TAG = "BatchTask";
    public static final int MAX_THREADS = 6;

    /**
     * Each ChildTask captures this at submission, so replacing or nulling the field later does not
     * change which latch an already submitted wrapper counts down.
     */
    protected CountDownLatch latch;
    private ExecutorService executor = Executors.newFixedThreadPool(MAX_THREADS);
    /**
     * Keeps every submitted future in order. removeTask does not touch it, so checkSubTasks still
     * waits on and counts removed tasks until clearFutures runs.
     */
    protected List<Future<ProgressInfo>> futures = new ArrayList<>();
    protected List<ChildTask> tasks = new ArrayList<>();
    protected List<ChildTask> finishedTasks = new ArrayList<>();

    /**
     * Runs under the tasks lock and cancels each wrapper before moving it.
     */
    protected void moveTasksToFinished() {
        if (tasks != null) {
            synchronized (tasks) {
                cancelRunningTasks();
                finishedTasks.addAll(tasks);
                tasks.clear();
            }
        }
    }

    /**
     * Must run between batches, since checkSubTasks judges the outcome against the size of this
     * whole list.
     */
    protected void clearFutures() {
        if (futures != null) {
            synchronized (futures) {
                futures.clear();
            }
        }
    }

    /**
     * A null or empty list counts as success and nothing is submitted. The list is copied before
     * the loop, and the loop holds the futures lock while it also adds to tasks.
     */
    protected boolean submitAll(List<DownloadTask> tasks) {
        if (tasks == null || tasks.isEmpty()) {
            return true;
        }
        List<DownloadTask> taskList = new ArrayList<>(tasks);
        try {
            synchronized (futures) {
                for (DownloadTask task : taskList) {
                    Log.d(TAG, "submitChildTask task:" + task.getTaskId() + " thread:" + task.getIndex());
                    ChildTask childTask = new ChildTask(task, latch);
                    Future<ProgressInfo> future = executor.submit(childTask);
                    futures.add(future);
                    this.tasks.add(childTask);
                }
            }
        } catch (Exception e) {
            // If submit throws partway, the tasks already submitted keep running and stay in both
            // lists, but false is returned.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    protected boolean submitTask(DownloadTask task) {
        if (task == null) {
            return false;
        }
        try {
            synchronized (futures) {
                ChildTask childTask = new ChildTask(task, latch);
                Future<ProgressInfo> future = executor.submit(childTask);
                futures.add(future);
                this.tasks.add(childTask);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Matches by task id and index rather than by reference, and moves only the first match to
     * finishedTasks. It neither cancels that wrapper nor counts down the latch.
     */
    public void removeTask(ChildTask task) {
        if (task == null) {
            return;
        }
        synchronized (tasks) {
            Iterator<ChildTask> it = tasks.iterator();
            while (it.hasNext()) {
                ChildTask t = it.next();
                if (task.getTaskId() == t.getTaskId()
                    && task.getIndex() == t.getIndex()) {
                    Log.i(TAG, "removeTask task:" + t.getTaskId() + " thread:" + t.getIndex());
                    it.remove();
                    finishedTasks.add(t);
                    break;
                }
            }
        }
    }

    public void removeTasks(List<ChildTask> tasks) {
        if (tasks == null || tasks.size() < 1) {
            return;
        }
        for (ChildTask task : tasks) {
            removeTask(task);
        }
    }

    /**
     * Blocks until every wrapper has counted down. With no latch it returns at once, and if
     * interrupted it logs and returns before the count reaches zero.
     */
    protected void awaitLatch(){
        if (latch != null) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Waits on each future in order and tallies states 0, 1 and 3, but any cancelled result (state
     * 2) returns cancelled at once. With no futures the result is also cancelled. Three successes
     * and one switch give success (0), and so do four switches. Failures mixed only with switches
     * give failure, and any other mix, such as two successes and two failures, also ends as failed
     * (1).
     */
    protected ProgressInfo checkSubTasks() {
        AppPreferences pref = new AppPreferences(OTApplication.getContext());
        Set<Object> errorResponseCodes = new HashSet<>();
        int successCount = 0;
        int failCount = 0;
        int switchCount = 0;
        // states: 0 success, 1 fail, 2 cancelled, 3 switched
        ProgressInfo result = new ProgressInfo(-1, 2);
        synchronized (futures) {
            for (Future<ProgressInfo> future : futures) {
                // Stays failed when get throws, so an interrupted or crashed task counts as a
                // failure.
                ProgressInfo taskResult = new ProgressInfo(-1, 1);
                try {
                    taskResult = future.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                Logger.log(TAG, "result.status:%d", taskResult.state);
                // Returns before the counts are logged and before any error codes are saved.
                if (taskResult.state == 2) {
                    result.state = 2;
                    Log.e(TAG, "checkSubTask, tasks were cancelled");
                    return result;
                }
                if (taskResult.state == 0) {
                    successCount++;
                }
                if (taskResult.state == 1) {
                    errorResponseCodes.add(taskResult.getProgress());
                    failCount++;
                }
                if (taskResult.state == 3) {
                    switchCount++;
                }
            }
        }
        Log.i(TAG, "checkSubTask successCount:" + successCount + " failCount:" + failCount + " switchCount:" + switchCount);
        if (errorResponseCodes.size() > 0) {
            Logger.log(TAG, "TaskResult error response code:%s", errorResponseCodes);
            pref.putString("erroe_response_code", errorResponseCodes.toString());
        }

        int size = futures.size();
        Logger.log(TAG, "TASK SIZE:%d", size);
        if (size == 0) {
            result.state = 2;
            return result;
        }
        if (successCount == size || (successCount + switchCount) == size) {
            Logger.log(TAG, "TASK_RESULT_SUCCESS");
            result.state = 0;
            return result;
        }
        if (failCount == size || (failCount + switchCount) == size) {
            Logger.log(TAG, "TASK_RESULT_FAIL");
            result.state = 1;
            return result;
        }
        Logger.log(TAG, "TASK_RESULT_CANCEL OVER");
        result.state = 1;
        return result;
    }

    /**
     * Nulls the field first, so later submissions get no latch until a new one is set. Every
     * cancel below still counts down the latch each wrapper captured, unless that wrapper is
     * disabled. Running wrappers are cancelled, then moved (which cancels them again), then all
     * finished wrappers are cancelled and cleared. futures is left for clearFutures.
     */
    protected void reset() {
        latch = null;
        cancelRunningTasks();
        moveTasksToFinished();
        cancelFinishedTasks();
    }

    protected void cancelRunningTasks() {
        if (tasks == null || tasks.size() < 1) {
            return;
        }
        for (int i = 0; i < tasks.size(); i++) {
            tasks.get(i).cancel();
        }
    }

    protected void cancelFinishedTasks() {
        if (finishedTasks == null || finishedTasks.size() < 1) {
            return;
        }
        for (int i = 0; i < finishedTasks.size(); i++) {
            finishedTasks.get(i).cancel();
        }
        finishedTasks.clear();
    }

    /**
     * Wraps a DownloadTask so that finishing or cancelling it counts down the batch latch. Index,
     * id and availability come from the wrapped task.
     */
    protected static class ChildTask extends DownloadTask {
        private DownloadTask task;
        private CountDownLatch latch;
        private boolean enabled = true;

        @Override
        public ProgressInfo call() {
            return runAndReport();
        }

        public ChildTask(DownloadTask task, CountDownLatch latch) {
            this.task = task;
            this.latch = latch;
        }

        // run task and count down latch
        public ProgressInfo runAndReport() {
            // If the wrapped task throws, the result is failed (state 1) with the task's index. The
            // finally counts down in every case, so awaitLatch does not stall on this task.
            ProgressInfo state = new ProgressInfo(task.getIndex(), 1);
            try {
                state = task.call();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                countDownOnce();
            }
            return state;
        }

        /**
         * Counts down even if the task never ran, so a waiter in awaitLatch is released for
         * cancelled work.
         */
        @Override
        public void cancel() {
            if (task != null) {
                task.cancel();
            }
            countDownOnce();
        }

        /**
         * runAndReport and cancel each call this, so a wrapper that finishes and is later
         * cancelled counts down twice unless setEnabled(false) was called first. Counting down a
         * latch already at zero has no effect.
         */
        private void countDownOnce() {
            if (latch != null && enabled) {
                latch.countDown();
                Log.d(TAG, "countDownLatch remaining count:" + latch.getCount() + " task index:" + task.getIndex());
            }
        }

        public void setEnabled(boolean isEnabled) {
            this.enabled = isEnabled;
        }

        public DownloadTask getWrappedTask() {
            return task;
        }

        @Override
        public boolean isAvailable() {
            return task.isAvailable();
        }

        @Override
        public int getIndex() {
            return task.getIndex();
        }

        @Override
        public int getTaskId() {
            return task.getTaskId();
        }
    }

    protected boolean isLatchActive() {
        if (latch == null) {
            return false;
        }
        return latch.getCount() != 0;
    }
}
