// 替代品：编码统计；本替代品不产生统计，没有调用方读取它
package com.arthenica.ffmpegkit;

/**
 * Empty here, unlike FFmpegKit's Statistics, which reports values such as time, size, bitrate and
 * speed.
 */
public class Statistics {
}
