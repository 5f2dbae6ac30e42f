/*
 * Runs a paced polling loop on its own thread: startReading snapshots the source's newest
 * position, then loopTask calls the subclass's processOnce about loopRate times per second until
 * stop clears running. When the loop ends it calls finish, which marks the thread as gone and runs
 * onClose, and it relaunches with a new thread if start was called again in the meantime. running
 * is read and written only through synchronized methods or a block on the instance lock.
 */
package com.data.buffer;

import java.io.IOException;

public abstract class ReadThread {
    DataObject buffer;          //临时对象
    int loopRate;               //取值速度, 默认50次读取每秒
    String threadName;          //当前名字
    Thread thread;              //读取线程
    boolean running;            //循环执行标志——标识外部强制结束执行标志
    boolean threadPending;      //读取线程已退出标志——为true时启动需新建读取线程
    DataSource source;          // 数据源
    int readPosition;           //当前位置
    Callback listener;

    private long lastLoopTime;          //上一次读取时间

    long lastPackageNum;    //上一次读取包的编号

    Mark position;  //最新处理的对象position

    /**
     * Static, so numbering continues across all instances.
     */
    static int threadCount; //读取线程数-用来自动编号

    private void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    private long getLastPackageNum() {
        return lastPackageNum;
    }

    public void setSource(DataSource source) {
        this.source = source;
    }

    private void setLoopRate(int loopRate) {
        // 频率设置
        this.loopRate = loopRate;
    }

    /**
     * For example, 20 ms gives a loopRate of 50.
     */
    private void setIntervalMs(int intervalMs) {
        // 间隔设置
        loopRate = 1000 / intervalMs;
    }

    public ReadThread() {
        //构造仅初始化参数
        buffer = new DataObject();
        threadName = "BufferReadThread";
        thread = null;
        loopRate = 50;//缺省50-每秒读取50次数据
        running = false;
        threadPending = true;
        source = null;
        readPosition = 0;
        listener = null;
        lastLoopTime = 0;
        lastPackageNum = 0;
        position = new Mark();
    }

    //启动读取线程
    public synchronized void start() {
        startReading();

    }

    private synchronized void startReading() {
        if (!this.running) {//手动调用停止
            this.running = true;

            // Reading starts at the newest slot index, with that slot's package number as the age
            // baseline for the subclass.
            Mark mark = this.source.getPosition();
            this.position.timestamp = mark.timestamp;
            this.position.count = mark.count;
            this.readPosition = this.position.count;//读取指针初始化为最新队列位置
            this.lastLoopTime = System.currentTimeMillis();
            this.lastPackageNum = this.position.timestamp;
        }

        // If the loop thread still exists, setting running is enough: the thread keeps looping or,
        // if it has already left the loop, restarts through startReading.
        if (this.threadPending) {
            threadCount++;//计数自增1
            // This appends to the current name, so restarts accumulate suffixes:
            // DataServiceThread-1, then DataServiceThread-1-2.
            this.threadName += "-" + threadCount;//更新计数值
            this.thread = new Thread(this.loopTask, this.threadName);//建立线程任务
            this.threadPending = false;//读取线程已建立
            this.thread.start(); // 启动线程
        }
    }

    //关闭读取线程
    public final synchronized void finish() throws IOException {
        this.threadPending = true;//投递关闭消息

        this.onClose();
    }

    protected void onClose() throws IOException {
    }

    //读取过程是否未结束 执行成功返回true 否则已被手动停止
    public final synchronized boolean isRunning() {
        return this.running;
    }

    public synchronized void stop() {
        this.running = false;
    }

    public abstract void processOnce();

    Runnable loopTask = new Runnable() {
        @Override
        public final void run() {
            threadPending = false;//读取线程已运行
            // Computed once per thread, so a change to loopRate only applies to the next thread; a
            // loopRate of 50 gives 20 ms.
            int intervalMs = 1000 / loopRate;

            while (isRunning()) { //循环判断是否手动停止过
                processOnce();//4.读取数据
                long interval;
                // Sleeps the rest of the period, measured from the end of the last sleep: with 20
                // ms and 7 ms spent processing it sleeps 13 ms, and after an overrun it still
                // sleeps 1 ms.
                if ((interval = System.currentTimeMillis()
                        - lastLoopTime) < intervalMs) {
                    interval = intervalMs - interval;
                } else {
                    interval = 1;
                }
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                lastLoopTime = System.currentTimeMillis();
            }
            try {
                finish();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Checked under the lock so that a start racing with shutdown is not lost: it
            // relaunches a reading thread.
            synchronized (ReadThread.this) {
                if (running) {
                    startReading();
                }
            }

        }
    };

    private void setListener(Callback listener) {
        this.listener = listener;
    }

    public static interface Callback {
        public void onCallback();

    }
}
