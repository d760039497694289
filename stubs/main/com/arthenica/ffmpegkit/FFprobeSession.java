// 替代品：一次 ffprobe 执行，由本机的 ffprobe 程序完成
package com.arthenica.ffmpegkit;

public class FFprobeSession extends AbstractSession {
}
