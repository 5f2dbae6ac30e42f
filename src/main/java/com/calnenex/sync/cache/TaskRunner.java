package com.calnenex.sync.cache;

/**
 * Runs one task over and over on its own thread, about every 20 ms, until stopped.
 */
public final class TaskRunner {
    private static final long PERIOD_MS = 20;
    private volatile boolean running;
    private Thread thread;

    public synchronized void start(final Runnable task) {
        stop();
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    task.run();
                    try {
                        Thread.sleep(PERIOD_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "TaskRunner");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns once the task no longer runs, unless called from the task itself.
     */
    public synchronized void stop() {
        running = false;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        thread = null;
    }

    public boolean isRunning() {
        return running;
    }
}
