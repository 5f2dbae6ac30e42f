package com.velraria.protocol;

/**
 * AudioDeviceController 通过此接口把数据分发给外层。
 * DataListener 统一暴露：音频样本、电平、文字、状态标记。
 * 外部只需实现本接口即可获取全部解析后的语义数据。
 */

public interface DataListener {
    /**
     * 音频数据。
     *
     * @param data 音频样本（short 格式，范围 -2048~2047）
     */
    void onAudioData(short[] data);

    /**
     * 电平回调（等级 参数）。
     *
     * @param level 电平（0~3）
     */
    void onLevel(int level);

    /**
     * 文字信息（如设备返回的文本）。
     */
    void onText(String text);

    /**
     * 状态标记（如判断结果）。
     */
    void onFlag(boolean flag);
}
