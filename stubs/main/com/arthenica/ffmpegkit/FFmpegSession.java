// 替代品：一次 ffmpeg 执行，由本机的 ffmpeg 程序完成
package com.arthenica.ffmpegkit;

/**
 * Empty here; FFmpegKit's FFmpegSession also collects Statistics.
 */
public class FFmpegSession extends AbstractSession {
}
