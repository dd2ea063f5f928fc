package com.selvatix.gamepad.sdk.shell.task;

import com.selvatix.gamepad.sdk.shell.update.UpdateTask;

import java.util.LinkedList;

public class TaskRunner {
    private static final TaskRunner instance = new TaskRunner();

    private final LinkedList<UpdateTask> tasks = new LinkedList<UpdateTask>();
    private boolean forced;

    public static TaskRunner getInstance() {
        return instance;
    }

    public synchronized void add(UpdateTask task) {
        tasks.add(task);
    }

    public void runNext() {
        UpdateTask task;
        synchronized (this) {
            task = tasks.poll();
        }
        if (task != null) {
            task.start();
        }
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }
}
