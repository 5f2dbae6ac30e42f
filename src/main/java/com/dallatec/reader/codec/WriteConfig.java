package com.dallatec.reader.codec;

/**
 * The sinks ConfigWriter hands decoded data to; a null sink skips that kind.
 */
public final class WriteConfig {
	public GainTable gainTable;
	public ReserveInfo reserveInfo;
	public VoltageTable voltageTable;
	public ChannelInfo channelInfo;
	public ColumnInfo columnInfo;
}
