/*
 * Fixed-size ring of preallocated DataObject slots that a writer fills in place and readers index
 * directly. readSample stores each non-empty packet at writeIndex, records its package number and
 * index in latest, and wraps so the oldest slot is overwritten once the ring is full. Readers take
 * a snapshot with getPosition and then copy single slots out through nextTimestamp, and getPackets
 * returns a sorted copy of all slots.
 */
package com.data.buffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/***
 * 数据结构缓冲区 缓冲区存储数据为特殊格式
 *
 */
public final class DataStructBuffer implements DataSource, ChannelReader {
	/**
	 * Slot objects are reused: a write overwrites a slot's fields instead of replacing the object,
	 * except in reset.
	 */
	private final DataObject[] slots;
	private int writeIndex;
	private int capacity;
	/**
	 * Number of filled slots, capped at capacity.
	 */
	private int count;

	boolean ready; //数据初始化完毕
	/**
	 * Package number and slot index of the most recent non-empty write.
	 */
	Mark latest; //最新的PackageNum&Index(index是滑动的)

	// 构造方法
	DataStructBuffer(int size) {
		this.writeIndex = 0;
		this.capacity = 0;
		this.count = 0;
		this.ready = false;
		this.latest = new Mark();

		if (size <= 0) {
			throw new IllegalArgumentException("DataStructBuffer size>0 size:"
					+ size);
		}
		this.slots = new DataObject[size];
		this.capacity = size;

		this.fillSlots();
		this.markReady();
	}

	// 填充队列
	private void fillSlots() {
		for (int i = 0; i < this.slots.length; i++) {
			this.slots[i] = new DataObject();
		}
	}

	private void markReady() {
		this.ready = true;
	}

	public final DataObject[] getPackets() {
		// 拷贝到列表
		ArrayList<DataObject> objects = new ArrayList<DataObject>();
		for (int i = 0; i < this.slots.length; i++) {
			objects.add(new DataObject(this.slots[i]));
		}
		// 对列表进行排序
		this.sortList(objects);

		// 拷贝结果
		DataObject[] result = new DataObject[this.slots.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = objects.get(i);
		}
		return result;
	}

	// 排序 从大到小
	private void sortList(ArrayList<DataObject> localArrayList) {
		Collections.sort(localArrayList, new Comparator() {
			public int compare(Object obj1, Object obj2) {
                                DataObject first = (DataObject) obj1;
                                DataObject second = (DataObject) obj2;
				// Descending by package number, so the newest packets come first and empty slots,
				// which carry 0, sort after positive numbers.
				return (int) (second.packageNum - first.packageNum);//从大到小
			}
		});
	}

	// 标识当前数据队列的最近位置
	public final Mark getPosition() {
		// Returns a copy, so callers cannot move the live marker.
		return new Mark(this.latest);
	}

	public final int getBufferSize() {
		return this.capacity;
	}

	/**
	 * Slots are replaced with new empty objects; ready is false while they are refilled and
	 * becomes true again once the reset completes.
	 */
	public final void reset() {
		this.ready = false;
		this.latest.timestamp = 0L;
		this.latest.count = 0;
		this.count = 0;
		this.writeIndex = 0;
		fillSlots();
		markReady();
	}

	private boolean isFull() {
		if (this.count == this.capacity) {
			return true;
		}
		return false;
	}

	// 存储入slots中指定的索引下
	@Override
	public final int readSample(long packageNum, int type,
			Object data) {
		int currIndex = this.writeIndex;
		// 将数据存储在slots数据队列中
		this.slots[this.writeIndex].set(packageNum, type, data);
		// 如果数据包是空的 返回当前写入指针
		if (this.slots[this.writeIndex].isEmpty()) {
			// An empty-type packet is stored but does not advance writeIndex or update latest and
			// count, so the next write overwrites it.
			return currIndex;
		}

		// 标识最新位置--更新位置索引
		this.latest.timestamp = packageNum;
		this.latest.count = this.writeIndex;

		// 总数累加
		this.count += 1;
		// 为了确保在溢出情况下仍然按照总容量计数,保留大值
		if (this.count >= this.capacity) {
			this.count = this.capacity;
		}

		// 写指针后移
		this.writeIndex += 1;
		// 到达末尾自动移到0位置-直到操作满时覆盖(最老的数据被新数据覆盖)
		if (this.writeIndex > this.capacity - 1) {
			this.writeIndex = 0;
		}
		return currIndex;
	}

	// 对外暴露直接接口
	@Override
	public final int readBlock(DataObject dataObject) {
		// 按照当前的package状态
		return readSample(dataObject.packageNum, dataObject.type,
				dataObject.payload);
	}

	// 将读取位置的数据拷贝到dataObject中并返回其包编号
	// 未就绪、dataObject为空或读取位置超出范围时返回-1
	@Override
	public final long nextTimestamp(int readPosition, DataObject dataObject) {
		if (!this.ready){
			return -1;
		}
		if (dataObject == null){
			return -1;
		}
		// An out-of-range position also clears the target, so callers see it as empty.
		if ((readPosition > this.capacity - 1) || (readPosition < 0)) {
			dataObject.clear();
			return -1;
		}

		DataObject from = this.slots[readPosition];
		// Only references are copied, so a later write to this slot changes the slot but not
		// dataObject.
		dataObject.set(from.packageNum, from.type, from.payload);
		return dataObject.packageNum;
	}

	// Dump打印缓冲区中的值
	private void dump() {
		for (int i = 0; i < this.slots.length; i++)
			new StringBuilder(String.valueOf(this.slots[i].toString())).append(
					",i=" + i);
	}

	private static void selfTest() {
		// 创建缓冲区
		DataStructBuffer buffer = new DataStructBuffer(50);

		// 定义缓冲元素
		short[] temp = new short[100];
		for (int i = 0; i < temp.length; i++) {
			temp[i] = (short) i;
		}
		// 分配数据空间
		DataObject object = new DataObject();

		
		long stamp = 0; // 缓冲数据时间步进戳
		// With capacity 50 and 100 writes stamped 0 to 99, the ring wraps twice and slot i ends up
		// holding stamp 50 + i.
		for (int i = 0; i < temp.length; i++) {
			new StringBuilder("temp  get=").append(temp[i]).append(",i=" + i);
			object.set(stamp++, 1,
					new short[] { temp[i] });
			buffer.readSample(object.packageNum, object.type,
					object.payload);
		}

		buffer.dump();

		// 测试取出缓冲数据
		object.clear();
		// Positions 50 to 59 lie outside the ring and return -1.
		for (int i = 0; i < 60; i++) {
			// 取出缓冲数据,存储在object中
			long getstamp = buffer.nextTimestamp(i, object);
			new StringBuilder("get=").append(getstamp).append(",i=" + i);
		}
	}
}
