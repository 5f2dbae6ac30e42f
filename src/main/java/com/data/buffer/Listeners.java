/*
 * Groups the callback interfaces used by the buffer package. CombinedListener merges the array,
 * single-value, three-value and interval callbacks with EventSink, and DataReadThread implements
 * it to turn each call into a stored packet. Transport adds flushing, closing, configuration from
 * a RecordInfo and byte writes on top of EventSink.
 */
package com.data.buffer;

import com.dallatec.reader.RecordInfo;
import com.dallatec.reader.event.EventSink;

import java.io.IOException;

/***
 * 常用接口
 *
 */
public final class Listeners {

	public interface EndListener {
		public void onEnd();
	}

	public interface CloseListener {
		public void onEvent();
	}

	public interface ReadyListener {
		public void onReady();
	}

	// 传输接口
	// 打开-关闭-配置-写数据
	public interface Transport extends EventSink {
		public void flush() throws IOException;

		public void close() throws IOException;

		public void configure(RecordInfo recordInfo)
				throws IllegalArgumentException, IOException;

		public void writeBytes(int i, byte abyte0[]) throws IOException;

	}

	public interface StatusListener {
		public void onInfo();

		public void onError();

		public void onWarn();
	}

	// 状态信息监听
	public interface StateListener {
		public void onStart();

		public void onPause();

		public void onCount(int count);

	}

	public interface LifecycleListener {
		public void onLoad();

		public void onPlay();

		public void onStop();
	}


	public interface IntListener {
		public void setIntervalMs(int n);
	}

	public interface ShortListener {
		public void onShort(short s);
	}

	public interface ShortArrayListener {
		public void onShortArray(short as[]);
	}

	public interface TripleShortListener {
		public void onTriple(short s, short s1, short s2);
	}

	/**
	 * Implementers must also provide the three-value callback inherited from TripleShortListener.
	 */
	public interface FloatValueListener extends TripleShortListener {
		public void onFloat(float f);
	}

	public interface Notifier {
		public void onSignal();
	}

	public interface CombinedListener extends TripleShortListener,
			IntListener, ShortArrayListener, ShortListener, EventSink {
	}

	public interface IndexedListener {
		public void onIndex(int index);

		public void onReset();

	}
}
