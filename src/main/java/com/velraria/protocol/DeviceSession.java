/*
 * Tracks one outstanding command: construction starts a thread that every 400 ms either runs the
 * supplied task or, once timeoutMs has elapsed, marks the session finished without an answer.
 * onAnswer marks it finished and answered, and destroy stops the thread. The running and answered
 * flags are changed together under the instance lock, so isFinished and isSuccess see a consistent
 * pair.
 */
package com.velraria.protocol;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DeviceSession implements CommandCallback {
    AtomicBoolean running = new AtomicBoolean(true);
    AtomicBoolean answered = new AtomicBoolean(false);
    Runnable task = null;
    long timeoutMs = 0;
    long startTime = 0;
    int id = 0;

    public DeviceSession(Runnable task, long timeOutMs) {
        this.task = task;
        id = 0;
        this.timeoutMs = timeOutMs;
        startTime = System.currentTimeMillis();
        String threadName = "CheckAnswer id:" + 0;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                // The thread exits only after running turns false, at most one 400 ms sleep later.
                while (running.get()) {
                    synchronized (DeviceSession.this) {
                        long now = System.currentTimeMillis();
                        //计算是否超时
                        if (now - startTime >= timeoutMs) {
                            answered.set(false);
                            running.set(false);
                        } else {
                            //任务运行
                            DeviceSession.this.task.run();
                            count++;
                        }
                    }
                    //休息
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, threadName);
        t.start();
    }

    public void destroy() {
        running.set(false);
    }

    public boolean isFinished() {
        synchronized (this) {
            return running.get() == false;
        }
    }

    public boolean isSuccess() {
        synchronized (this) {
            return answered.get() == true;
        }
    }

    @Override
    public void onAnswer(int msg) {
        synchronized (DeviceSession.this) {
            answered.set(true);
            running.set(false);
        }
    }
}
