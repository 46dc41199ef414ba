/*
 * Runs Runnables on a bounded pool of worker threads, either at once or after a delay, with an
 * optional per-task run timeout. TaskAdd keeps pending tasks in `tasks` sorted by start time and
 * wakes the dispatcher thread through PTLock. The dispatcher hands each due task to a worker in
 * PrePostTask, sleeps until the next start time, then prunes long-idle workers. Each worker owns
 * one thread, a private FIFO queue and its own HSWorkLock. A monitor thread replaces the thread of
 * any worker whose current task has outrun its timeout.
 */
package com.elveren.workqueue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public final class HSWorkQueue {
    private HSWorkQueue(){};
    /**
     * Pending tasks in ascending StartTime order, guarded by the list's own monitor, so the head
     * is always the next task due.
     */
    private final LinkedList<TaskInfo> tasks = new LinkedList<>();
    private Thread DispatchThread;
    private Thread MonitorThread;
    private HSWorkLock PTLock = new HSWorkLock();
    /**
     * Cap on workers PrePostTask creates; once reached, new tasks are queued behind work on
     * existing workers.
     */
    private int MaxThreadCount;
    private String QueueName;
    /**
     * Guarded by its own monitor in the monitor, dispatch and cleanup paths.
     */
    private final ArrayList<ThreadInfo> mWorkerInfo = new ArrayList<>();
    /**
     * Each call starts a new dispatcher and monitor thread, so every instance is an independent
     * queue.
     */
    private HSWorkQueue(int count,String Name){
        QueueName = Name;
        DispatchThread = new Thread(this::WorkDispatcher);
        DispatchThread.setName("HSWorkQueue_Dispatcher_"+QueueName);
        DispatchThread.start();
        MonitorThread = new Thread(this::WorkMonitor);
        MonitorThread.setName("HSWorkQueue_Monitor_"+QueueName);
        MonitorThread.start();
        MaxThreadCount = count;
    }
    /**
     * Tasks still waiting in `tasks` are never dispatched after this, and each worker drops its
     * queued tasks.
     */
    public void ForceStopAll(){
        DispatchThread.stop();
        MonitorThread.stop();
        for (ThreadInfo info : mWorkerInfo){
            info.CleanAllThread();
        }
    }
    /**
     * Not a shared instance: each call builds a new queue with its own threads.
     */
    public static HSWorkQueue getInstance(int MaxThreadC,String Name){
        return new HSWorkQueue(MaxThreadC,Name);
    }
    /**
     * Checked about once a second, so a task can run up to roughly a second past its limit; e.g.
     * Timeout 5000 and RunTime 10000 trigger a refresh once the clock passes 15000.
     */
    private void WorkMonitor(){
        while (true){
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            synchronized (mWorkerInfo){
                if(mWorkerInfo.size()>0){
                    for (ThreadInfo worker : mWorkerInfo) {
                        if (worker.Running) {
                            TaskInfo info = worker.CurrentWork;
                            if (info != null && info.Timeout > 0) {
                                if (System.currentTimeMillis() - info.RunTime > info.Timeout) {
                                    worker.RefreshThread();
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    private void WorkDispatcher(){
        while (true) {
            synchronized (tasks) {
                // Because the list is sorted, removal stops at the first task not yet due.
                Iterator<TaskInfo> mInfo = tasks.iterator();
                while (mInfo.hasNext()) {
                    TaskInfo info = mInfo.next();
                    if (info.StartTime <= System.currentTimeMillis()) {
                        PrePostTask(info);
                        mInfo.remove();
                    } else if (info.StartTime > System.currentTimeMillis()) {
                        break;
                    }
                }
            }
            TaskInfo info;
            if ((info = tasks.peekFirst()) != null) {
                // Sleeps until the head task is due (at least 1 ms, as 0 would wait without limit)
                // or a new task is posted; TaskAdd always calls NotifyAll, so an earlier task
                // cannot be missed.
                PTLock.Lock(Math.max(1, info.StartTime - System.currentTimeMillis()));
            } else {
                // A zero timeout waits without limit until TaskAdd notifies.
                PTLock.Lock(0);
            }
            // Pruning only happens when the dispatcher wakes, on a post or a due task.
            ThreadClean();
        }
    }
    private void ThreadClean(){
        synchronized (mWorkerInfo) {
            Iterator<ThreadInfo> it = mWorkerInfo.iterator();
            while (it.hasNext()) {
                ThreadInfo info = it.next();
                // Idle workers (nothing running or queued) with no task posted for 600000 ms (ten
                // minutes) are removed and stopped.
                if (!info.Running && info.QueueSize == 0
                        && System.currentTimeMillis() - info.LastPostTime > 600000) {
                    it.remove();
                    info.CleanAllThread();
                }
            }
        }
    }
    /**
     * Picks a worker in three steps: the first live worker that is idle with an empty queue; else
     * a new worker while under the cap; else the worker with the smallest QueueSize. E.g. with cap
     * 2 and two busy workers holding 3 and 1 queued tasks, the second one gets the task.
     */
    private void PrePostTask(TaskInfo info){
        synchronized (mWorkerInfo) {
            boolean IsPost = false;
            Iterator<ThreadInfo> it = mWorkerInfo.iterator();
            while (it.hasNext()) {
                ThreadInfo threadInfo = it.next();
                if (!threadInfo.DeadFlag && threadInfo.QueueSize == 0 && !threadInfo.Running) {
                    threadInfo.PostThreadTask(info);
                    IsPost = true;
                    break;
                }
            }
            if(!IsPost){
                if(mWorkerInfo.size()<MaxThreadCount){
                    ThreadInfo NewThread = new ThreadInfo();
                    NewThread.PostThreadTask(info);
                    IsPost = true;
                    mWorkerInfo.add(NewThread);
                }
            }
            if(!IsPost){
                // Reached only when no worker may be added; with an empty list (a cap of zero or
                // less) get(0) throws.
                ThreadInfo FreeThread = mWorkerInfo.get(0);
                Iterator<ThreadInfo> it1 = mWorkerInfo.iterator();
                while (it1.hasNext()) {
                    ThreadInfo infoA = it1.next();
                    // Strict less-than keeps the earliest worker on ties.
                    if(infoA.QueueSize<FreeThread.QueueSize){
                        FreeThread = infoA;
                    }
                }
                if(FreeThread!=null){
                    FreeThread.PostThreadTask(info);
                }
            }
        }
    }
    /**
     * A timeout of 0 means the monitor never cuts the task short.
     */
    public void PostCommandWork(String WorkName,Runnable run){
        PostCommandWork(WorkName,run,0);
    }

    public void PostCommandWork(String WorkName,Runnable run,long timeOut){
        TaskInfo info = new TaskInfo();
        info.TaskType = 1;
        info.run = run;
        info.Timeout = timeOut;
        info.TaskName = WorkName;
        TaskAdd(info);
    }
    /**
     * DelayTime is counted in milliseconds from the moment of posting.
     */
    public void PostDelayWork(String WorkName,Runnable run,long DelayTime,long timeOut){
        TaskInfo info = new TaskInfo();
        info.TaskType = 2;
        info.run = run;
        info.Timeout = timeOut;
        info.TaskName = WorkName;
        info.Delay = DelayTime;
        TaskAdd(info);
    }
    public void PostDelayWork(String WorkName,Runnable run,long DelayTime){
        PostDelayWork(WorkName,run,DelayTime,0);
    }
    private void TaskAdd(TaskInfo info){
        synchronized (tasks) {
            if(info.TaskType == 1){
                info.StartTime = System.currentTimeMillis();
                // Immediate work goes after every task already due, with StartTime now, so it is
                // dispatched in posting order and before any delayed task still to come.
                int i = 0;
                while (i < tasks.size() && tasks.get(i).StartTime <= info.StartTime) {
                    i++;
                }
                tasks.add(i, info);
            }else if(info.TaskType == 2) {
                long StartTime = System.currentTimeMillis() + info.Delay;
                info.StartTime = StartTime;
                // A delayed task goes before the first task with a later StartTime, so equal times
                // stay in posting order. E.g. starts [100, 200, 200] plus a new 200 reach the last
                // index and append; a new 150 is inserted at index 1.
                if (tasks.size() != 0) {
                    int Size = tasks.size();
                    for (int i = 0; i < Size; i++) {
                        if (tasks.get(i).StartTime > StartTime) {
                            // Breaking right after the insert stops the loop from walking the
                            // shifted list and inserting again.
                            tasks.add(i, info);
                            break;
                        } else {
                            if (i + 1 == tasks.size()) {
                                tasks.addLast(info);
                            }
                        }
                    }
                } else {
                    tasks.addLast(info);
                }
            }
        }
        // Called outside the tasks lock; if the dispatcher is not waiting, the kept notification
        // makes its next Lock return at once.
        PTLock.NotifyAll();
    }

    /**
     * StartTime is the absolute due time in ms, RunTime is set when a worker starts the task, and
     * a Timeout of zero or less means no limit.
     */
    private class TaskInfo{
        public int TaskType;
        public String TaskName;
        public long StartTime;
        public long Delay;
        public Runnable run;
        public long Timeout;
        public long RunTime;
    }
    /**
     * QueueSize mirrors Queue.size() so dispatch and cleanup can read it without taking the Queue
     * lock.
     */
    private class ThreadInfo{
        public ThreadInfo(){
            thread = new Thread(this::ThreadWorker);
            thread.setName("HSWorkQueue_Worker_"+QueueName);
            thread.start();
        }
        public String WorkName = "空闲";
        private Thread thread;
        private LinkedList<TaskInfo> Queue = new LinkedList<>();
        public volatile int QueueSize;
        public boolean Running;
        public long LastPostTime;
        /**
         * Set by CleanAllThread; it ends the worker loop and makes PostThreadTask throw.
         */
        private boolean DeadFlag;
        private TaskInfo CurrentWork;
        HSWorkLock lock = new HSWorkLock();
        /**
         * Takes one task at a time under the Queue lock and records it with its RunTime for the
         * monitor, then runs it outside the lock so posting is not blocked.
         */
        private void ThreadWorker(){
            while (true) {
                Runnable PreRun = null;
                synchronized (Queue) {
                    if (Queue.size() > 0) {
                        TaskInfo info = Queue.pollFirst();
                        PreRun = info.run;
                        WorkName = info.TaskName;
                        QueueSize--;
                        CurrentWork = info;
                        CurrentWork.RunTime = System.currentTimeMillis();
                    }
                }
                if (PreRun != null) {
                    try {
                        Running = true;
                        PreRun.run();
                    } catch (ThreadDeath i){
                        break;
                    }catch (Throwable t){
                        t.printStackTrace();
                    }
                    Running = false;
                    CurrentWork = null;
                    WorkName = "空闲";
                }
                if(DeadFlag){
                    return;
                }
                // Idles up to 60 s while its queue is empty; PostThreadTask wakes it sooner.
                if (QueueSize == 0) {
                    lock.Lock(60000);
                }
                if (DeadFlag) {
                    return;
                }
            }
        }
        /**
         * Runs under the mWorkerInfo lock from PrePostTask; LastPostTime feeds ThreadClean's
         * ten-minute idle rule.
         */
        public void PostThreadTask(TaskInfo info){
            if(DeadFlag){
                throw new RuntimeException("线程已被终止");
            }
            synchronized (Queue) {
                Queue.addLast(info);
                QueueSize++;
            }
            // Restarts the worker if its thread has ended, for example after a ThreadDeath broke
            // the loop.
            if(thread == null || !thread.isAlive()){
                thread = new Thread(this::ThreadWorker);
                thread.setName("HSWorkQueue_Worker_"+QueueName);
                thread.start();
            }
            lock.NotifyAll();
            LastPostTime = System.currentTimeMillis();
        }
        public void CleanAllThread(){
            DeadFlag = true;
            thread.stop();
        }
        /**
         * Abandons the overdue task but keeps Queue, so the new thread still runs the remaining
         * queued tasks.
         */
        public void RefreshThread(){
            thread.interrupt();
            thread.stop();
            CurrentWork = null;
            WorkName = "超时终止";
            Running = false;
            thread = new Thread(this::ThreadWorker);
            thread.setName("HSWorkQueue_Worker_"+QueueName);
            thread.start();
        }
    }
}
