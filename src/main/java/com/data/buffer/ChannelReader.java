package com.data.buffer;

/**
 * Source of buffered values, read per channel sample or as one block.
 */
public interface ChannelReader {
	/**
	 * 获取buffer中的值
	 * @param total 总保存的数据量
	 * @param ch 导联通道 
	 */
	public int readSample(long total, int ch, Object arg);

	public int readBlock(DataObject block);

}
