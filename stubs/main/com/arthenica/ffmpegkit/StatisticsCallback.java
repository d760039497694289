// 替代品：编码统计（本替代品不调用）时的回调
package com.arthenica.ffmpegkit;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
