package com.velraria.protocol;

public final class CommandBuilder {

    /**
     * Packs mode, the last two year digits, month and a 14-bit number. buildCommand(1, 13, 6,
     * 10050) gives {0x11, 0x36, 0x4E, 0x42}. Mode and month keep 4 bits each, and num keeps 14
     * bits.
     */
    public  static byte[] buildCommand(int mode, int year, int month, int num) {
        byte[] b = new byte[4];
        b[0] = (byte)( (((mode & 0x0f) << 4)) | ((year%100)/10 & 0x0f));
        b[1] = (byte)  (( ((year%100)%10 & 0x0f) << 4) | (month&0x0f));
        b[2]=(byte)  ((num >> 7) & 0x7F);
        b[3] = (byte)  (num & 0x7F);
        return b;
    }

    /**
     * 构建一条 SN 帧：
     *   [0xFF, B, S]
     *
     *  第 1字节：固定 0xFF
     *  第 2字节：设置 SN 序号
     *  第 3字节：对应 SN 位表示的数据值
     *
     * @param B 帧编号（如 0x04~0x07）
     * @param S SN 位
     *
     */
    public  static byte[] buildSnFrame(byte B, byte S) {
        byte[] b = new byte[3];
        b[0] = (byte) 0xFF;
        b[1] = B;
        b[2] = S;
        return b;
    }


    /**
     * Returns null for any n outside 0..3.
     */
    public  static byte[] getQueryBytes(int n){
        byte[] data = null;
        switch (n) {
            case 0: {
                data = AudioCommands.COMMAND_VOLUME_UP;
            }
            break;
            case 1: {
                data = AudioCommands.COMMAND_ACK_A;
            }
            break;
            case 2: {
                data = AudioCommands.COMMAND_RESET;
            }
            break;
            case 3: {
                data = AudioCommands.COMMAND_SYNC;
            }
            break;
        }
        return data;
    }
}
