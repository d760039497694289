// 替代品：程序的退出码，0 为成功
package com.arthenica.ffmpegkit;

public class ReturnCode {
    /**
     * Only SUCCESS is defined; FFmpegKit's ReturnCode also has CANCEL (255) and the isSuccess and
     * isCancel checks.
     */
    public static final int SUCCESS = 0;

    private final int value;

    ReturnCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
