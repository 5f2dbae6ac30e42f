/*
 * Decodes one protocol frame at a time: a header byte whose top bit separates audio from command
 * frames, a data byte, and a check byte that must match their byte sum. parseShorts verifies the
 * check, asks parseByte for the frame type, and returns a one-element array holding the value
 * extracted for that type, or null when the check fails or the type is unknown. parseSn turns the
 * four SN bytes collected by the controller back into model, year, month and number, the inverse
 * of CommandBuilder.buildCommand.
 */
package com.velraria.protocol;

import com.dalravik.io.packet.PacketParser;

/**
 * 音频协议解析器：负责帧类型识别、校验和样本解码。
 *
 * 输出：parseShorts() → short[] 数据（已解码） / parseByte() → 帧类型
 */
public final class FrameDecoder implements PacketParser {
    @Override
    public short[] parseShorts(byte[] data, int len) {
        // The header byte is read at index len, with the data byte after it and the check byte
        // after that.
        int i = len;
        if (verify11BitChecksum(data,i)==false){
          return  null;
        }
        byte type = parseByte(data, i);

        short[] rtnValue = null;
        // Types 18 and 19 keep all 8 bits of the data byte, while 20 and 21 keep only 7, matching
        // the 7-bit halves of the number that parseSn reads from SN3 and SN4.
        switch (type) {
            //音频数据
            case 0: {
                rtnValue = decodeAudio(data, i);
            }
            break;

            // 型号表示
            case 30: {
                rtnValue = new short[1];
                // Two header bits and seven data bits give a value from 0 to 511.
                rtnValue[0] = (short)decode9Bit(data[i], data[i + 1]);
                break;
            }
            // 音量信息
            case 17: {
                rtnValue = new short[1];
                // Only the low two bits of the data byte, giving a level from 0 to 3.
                rtnValue[0] = (short) lowBits2(data[i + 1]);
                break;
            }

            case 16: {
                rtnValue = new short[1];
                rtnValue[0] = (short)decode9Bit(data[i], data[i + 1]);
                break;
            }
            // 序列号信息
            case 18: {
                rtnValue = new short[1];
                rtnValue[0] = (short) (toUnsigned(data[i + 1]));
                break;
            }
            case 19: {
                rtnValue = new short[1];
                rtnValue[0] = (short) (toUnsigned(data[i + 1]));
                break;
            }
            case 20: {
                rtnValue = new short[1];
                rtnValue[0] = (short) (low7Bits(data[i + 1]));
                break;
            }
            case 21: {
                rtnValue = new short[1];
                rtnValue[0] = (short) (low7Bits(data[i + 1]));
                break;
            }
            case 22: {
                // 字符表示
                rtnValue = new short[1];
                rtnValue[0] = (short) (toUnsigned(data[i + 1]));
                break;
            }
            case 23: {
                // 回答标记
                rtnValue = new short[1];
                rtnValue[0] = (short) (toUnsigned(data[i + 1]));
                break;
            }
            default: {
                break;
            }
        }
        return rtnValue;
    }

    @Override
    public byte parseByte(byte[] data, int index) {
        // 帧头字节：最高位为 0 表示音频数据，为 1 时高 5 位为命令类型
        int type = toUnsigned(data[index]);
        // Example: header 0x90 (144) has the top bit set and gives 144 >> 3 = 18 (SN1); 0x80 gives
        // 16 (answer) and 0xF0 gives 30 (type); any header below 0x80 is audio.
        int up = (type >> 7);
        switch (up) {
            case 0: {
                // 音频数据
                return (byte) 0;
            }
            case 1: {
                return (byte) (type >> 3);
            }
            default: {
                break;
            }
        }
        return -1;
    }

    private static short[] decodeAudio(byte[] data, int i) {
        if (verify11BitChecksum(data, i) == false) {
            return null;
        }
        int packetCount = 1;//数据片段个数
        short[] shorts = new short[packetCount];
        for (int count = 0; count <= (packetCount - 1); count++) {
            int index = count << 1;
            int highDataOffset = 0;//高位数据偏移位置
            int lowDataOffset = 1;//低位数据偏移位置
            int high11 = data[i + index + highDataOffset] & 0x1F;
            int low7 = data[i + index + lowDataOffset] & 0x7F;
            // Five header bits and seven data bits form a 12-bit value, and subtracting 2048
            // centres it: hi 0x10, lo 0x00 gives 2048 - 2048 = 0, and the full range is -2048 to
            // 2047.
            int data9 = (high11 << 7) | low7;

            int result = (data9 - 2048);
            shorts[count] = (short) (result);
        }
        return shorts;

    }

    //////////////////////////////////////////////////////////////////////////////////
    // 四、内部辅助方法
    //////////////////////////////////////////////////////////////////////////////////

    /**
     * 帧校验。
     * 校验和 = data[i] + data[i+1]（按字节截断）
     * 若校验和 == 0xFF，则修正为 0xFE
     *
     * @return true 表示校验通过，可正常解码；false 表示该帧应丢弃
     */
    private static boolean verify11BitChecksum(byte[] data, int i) {
        byte checkSum = data[i + 2];
        int bit5len = 1;//数据位部分的长度
        //计算校验和（按字节溢出）
        byte sum = 0;
        for (int count = 0; count < (bit5len + 1); count++) {
            // The sum wraps within a byte, e.g. 0x80 + 0x7F = 0xFF, which is then replaced by
            // 0xFE, so that frame needs check byte 0xFE.
            sum += (data[i + count] & 0xff);
        }
        //判断校验和是否需要修正
        boolean status = (byte) 0xff == sum;
        if (status) {
            sum = (byte) 0xFE;
        }
        if (sum == checkSum) {
            return true;
        }
        return false;
    }


    // ------------------------------------------------------------------
    // 静态内部辅助方法
    // ------------------------------------------------------------------

    /**
     * 音频数据解码。
     * 高字节取低5位、低字节取低7位组合成12位数，再减去偏移。
     * @return 解码后的有符号音频值
     */
    private static int decodeSigned11(byte hiByte, byte loByte) {
        // 高5位 | 低7位
        int high5 = hiByte & 0x1F;
        int low7 = loByte & 0x7F;
        int data11 = (high5 << 7) | low7;
        // 转换为有符号数：减去偏移值2048
        return data11 - 2048;
    }


    /**
     * 10位数据提取。
     */
    private static int decode10Bit(byte hiByte, byte loByte) {
        return (hiByte & 0x07) << 7 | (loByte & 0x7F);
    }

    private static int decode9Bit(byte hiByte, byte loByte) {
        return ((hiByte & 0x03) << 7) | (loByte & 0x7F);
    }
    /** 低2位 */
    private static int lowBits2(byte b) {
        return b & 0x03;
    }
    /** 无符号转换 */
    private static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /**
     * 低7位提取（从字节中取出低7位）。
     * 用于 Sn3/Sn4 帧类型。
     */
    private static int low7Bits(byte b) {
        return b & 0x7F;
    }

    //////////////////////////////////////////////////////////////////////////////////
    // 五、序列号解码
    //////////////////////////////////////////////////////////////////////////////////

    /**
     * 解析序列号（从 4 个字节解析型号、年、月、序列号）。
     *
     * 位分配：
     *   第1字节：高4位型号 + 低4位年十位
     *   第2字节：高4位年个位 + 低4位月
     *   第3字节：低7位为序列号高7位
     *   第4字节：低7位为序列号低7位
     *
     * @param b 4 字节数组
     * @return int[4]: {型号, 年, 月, 序列号}
     */
    static int[] parseSn(byte[] b) {
        // Example: bytes 0x11, 0x36, 78, 66 give model 1, year 1*10+3 = 13, month 6 and number (78
        // << 7) | 66 = 10050; the number field spans 0 to 16383.
        int modelCode = (b[0] & 0xFF) >> 4 & (0x0f);
        int n2 = (b[0] & 0x0f);
        int n3 = (b[1] & 0xFF) >> 4 & (0x0f);
        int n4 = (b[1] & 0x0f);
        int year = n2 * 10 + n3;
        int month = n4;
        int num = ((b[2] & 0x7F) << 7) | (b[3] & 0x7F);
        int[] rtnValue = {modelCode, year, month, num};
        return rtnValue;
    }

    private static void selfTest() {
        // Packs (1, 13, 6, 10050) with buildCommand and decodes it back with parseSn, which yields
        // the same four values.
        byte[] b = CommandBuilder.buildCommand(1, 13, 6, 10050);
        int[] ts = parseSn(b);
    }
}
