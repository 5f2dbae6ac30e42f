package com.velraria.protocol;

/**
 * 协议样本监听器：AudioDeviceController 通过此接口接收解析后的样本。
 *
 * AudioDeviceController 负责将原始 short[] 翻译为有意义的语义调用，
 * 本接口是一个中间转换层。
 *
 * 外部应实现 DataListener，
 * 而非直接实现 ParseListener。
 */
public interface ParseListener {
    /**
     * Codes match FrameDecoder.parseByte: 0 is audio, and command frames use header >> 3, which
     * falls in 16..31.
     */
    byte TYPE_AUDIO = 0;          // 音频数据
    byte TYPE_ANSWER = 16;        // 答案
    byte TYPE_LEVEL = 17;         // 等级 参数
    byte TYPE_SN1 = 18;            // SN1
    byte TYPE_SN2 = 19;           // SN2
    /**
     * SN3 and SN4 carry only 7 bits. SN1 and SN2 carry 8 bits.
     */
    byte TYPE_SN3 = 20;           // SN3
    byte TYPE_SN4 = 21;           // SN4
    byte TYPE_DEVICE_TYPE = 30;   // 型号表示

    byte TYPE_TEXT = 22;          // 文本
    byte TYPE_FLAG = 23;          // answerFlag标记
    /**
     * 音频数据回调（从音频帧提取的已解码样本）。
     * @param values 音频数据（short 格式，范围 -2048~2047）
     */
    void onAudioData(short[] values);

    /**
     * 电平回调（等级 参数）。
     * @param level 0~3
     */
    void onLevel(int level);

    /** SN 第1部分。 */
    void onSn1(byte sn);

    /** SN 第2部分。 */
    void onSn2(byte sn);

    /** SN 第3部分。 */
    void onSn3(byte sn);

    /** SN 第4部分。 */
    void onSn4(byte sn);

    /**
     * 设备型号表示。
     */
    void onType(int type);

    /** 文字信息（如设备返回的文本）。 */
    void onText(String text);

    /** 状态标记（如判断结果）。 */
    void onFlag(boolean result);


}
