// 替代品：输出的每一行时的回调
package com.arthenica.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}
