/*
 * Callers enqueue lines with log, and a daemon worker takes them from an unbounded queue and
 * writes each one with CRLF, flushing after every line. Writes are made under a lock, so after
 * stopWorker interrupts and joins the worker, it can drain the leftover queue on the calling
 * thread.
 */
package test.com;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Appends lines to a UTF-8 log file from a worker thread, so that callers never wait on the disk.
 */
public final class LogWriter {
    public Thread worker;
    public final Object lock = new Object();
    public long lastLineNum;
    public OutputStreamWriter writer;
    public File file;
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();

    public LogWriter(String path) throws IOException {
        file = new File(path);
        // The file is opened in append mode, so a reopened log keeps its earlier lines.
        writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // take blocks until a line arrives; an interrupt, even one that comes
                        // during a write, ends the loop at the next take.
                        write(lines.take());
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "LogWriter");
        worker.setDaemon(true);
        worker.start();
    }

    public void log(String line) {
        lines.add(line);
    }

    private void write(String line) {
        synchronized (lock) {
            if (writer == null) {
                return;
            }
            try {
                writer.write(line);
                writer.write("\r\n");
                writer.flush();
                lastLineNum++;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends the worker once the queued lines are written.
     */
    public void stopWorker() {
        worker.interrupt();
        try {
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Lines that were queued but not taken when the worker stopped are written here, in order.
        for (String line; (line = lines.poll()) != null; ) {
            write(line);
        }
    }
}
