/*
 * Appends text to a file through a lock-guarded in-memory buffer that is written out in batches.
 * The constructor creates the file if needed and opens an appending FileWriter. The append methods
 * add to the buffer and call flushBuffer when a line count or size limit is reached. close writes
 * what remains, closes the writer and nulls the state.
 */
package com.b.filelog;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public final class LogFileWriter {
	String fileName=null;
	String tag=null;
	File file = null;
	FileWriter writer = null;
	static final byte[]bom={(byte) 0xEF,(byte) 0xBB,(byte) 0xBF};
	long lineCount=0;
	public final static String LINE_SEPARATOR="\r\n";
	StringBuffer buffer=null;
	long flushThreshold=10;
	int commaCount=0;
	Object lock = new Object();
	public LogFileWriter(String fileToWrite) {
		file = new File(fileToWrite);
		synchronized(lock)
		{
			// On IOException, writer and fileName stay null, so later flushes drop buffered text
			// instead of writing it.
			try {
				if(!file.exists())
				{
					file.createNewFile();
					// 新文件先写入 UTF-8 BOM
					FileOutputStream fos = new FileOutputStream(file);
					fos.write(bom);
					fos.close();
				}
				writer =new FileWriter(file,true);//追加到文件中
				fileName=fileToWrite;
			} catch (IOException e) {
				Log.e("FileToWrite", "create file failed.file name:"+fileToWrite);
				e.printStackTrace();
			}
		}
	}
	private static boolean ensureDirectory(String dirName)
	{
		File dir=new File(dirName);
		// exists() is also true for a regular file of that name, and the method still returns
		// true.
		if(!dir.exists())
		{
			if(dir.mkdirs())
				return true;
			else
				return false;
		}
		else
			return true;
	}
	public final void close()
	{
		if(this.buffer!=null)
			flushBuffer();
		synchronized(lock)
		{
			try {
				new StringBuilder("lastLineNum:").append(this.lineCount);
				if(this.writer!=null)
				{
					this.writer.flush();
					this.writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// After this reset the writer is null, so text appended later is discarded at the next
			// flush.
			this.lineCount=0;
			this.file=null;
			this.buffer=null;
			this.writer=null;
		}
	}
	private void incrementLineCount()
	{
		this.lineCount++;
	}
	private void appendLine(String text)
	{
		if(this.buffer==null)
			this.buffer=new StringBuffer();
		synchronized(lock)
		{
			this.buffer.append(text);
			this.buffer.append(LINE_SEPARATOR);
			this.lineCount++;
			if(this.lineCount%flushThreshold==0)
			{
				this.flushBuffer();
			}
		}
	}
	private void appendText(String text)
	{
		if(this.buffer==null)
			this.buffer=new StringBuffer();
		synchronized(lock)
		{
			this.buffer.append(text);
			this.buffer.append(LINE_SEPARATOR);
			this.lineCount++;
			if(this.lineCount%flushThreshold==0)
			{
				this.flushBuffer();
			}
		}
	}
	private void appendCsvField(String field)
	{
		if(this.buffer==null)
			this.buffer=new StringBuffer();
		synchronized(lock)
		{
			this.buffer.append(field);
			this.buffer.append(",");
			this.commaCount++;
			// CSV fields are flushed by buffer size, 10240 characters, rather than by line count.
			if(this.buffer.length()>=10240)
			{
				flushBuffer();
			}
		}
	}
	private void flushBuffer()
	{
		if(this.buffer==null)
			return;
		if(this.writer==null)
		{
			this.buffer=null;
			return;
		}
		try {
			// If write or flush throws, the buffer is not cleared, so the next flush writes it
			// again.
			this.writer.write(this.buffer.toString());
			this.writer.flush();
			this.buffer=null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private void flushSafely()
	{
		synchronized(lock)
		{
			flushBuffer();
		}
	}
	private String getFileName()
	{
		return fileName;
	}
	private String getTag() {
		return tag;
	}
	private void setFlushThreshold(long threshold)
	{
		flushThreshold=threshold;
	}
	private FileWriter getWriter() {
		return writer;
	}
	private File getFile() {
		return file;
	}
	private long getLineCount() {
		return lineCount;
	}
	private boolean isClosed()
	{
		// A writer whose constructor failed still holds a file, so this reports false until close
		// is called.
		return file==null&&buffer==null&&writer==null;
	}
	private static int zero()
	{
		return 0;
	}
	private static void doNothing()
	{
	}
}
