package com.dallatec.reader;

import com.dallatec.reader.codec.ReserveInfo;
import com.dallatec.reader.codec.GainTable;
import com.dallatec.reader.codec.VoltageTable;
import com.dallatec.reader.codec.ChannelInfo;
import com.dallatec.reader.codec.ColumnInfo;

/**
 * 
 * 读取器接口-方便进行回调和配置
 */
public interface MedDataSink extends ReserveInfo, GainTable, VoltageTable, ChannelInfo, ColumnInfo {
}
