package com.jason.atom2.task;

import android.util.Log;

/**
 * Runs a Task on its own thread: onRun once, then onLoop over and over until onStop() is called,
 * then the task's onStop. Each turn sleeps 1 ms, so an onLoop that finds nothing to do does not
 * spin the CPU.
 */
public class LoopTask {
    private static final String TAG = "LoopTask";

    private final Task task;
    private volatile boolean running;
    private Thread thread;

    public LoopTask(Task task) {
        this.task = task;
    }

    /** Starts the thread; returns this. */
    public LoopTask onStart() {
        if (running) {
            return this;
        }
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                task.onRun();
                while (running) {
                    task.onLoop();
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                task.onStop();
            }
        }, TAG);
        thread.start();
        return this;
    }

    /**
     * Ends the loop. Called from another thread, it waits (at most 1 s) for the current turn to
     * finish, so nothing runs onLoop after it returns.
     */
    public void onStop() {
        running = false;
        Thread t = thread;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Log.w(TAG, "onStop: interrupted");
            }
        }
    }

    public interface Task {
        void onRun();

        void onLoop();

        void onStop();
    }
}
