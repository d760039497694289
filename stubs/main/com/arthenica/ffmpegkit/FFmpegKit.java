// 替代品：FFmpegKit 在这里交给本机 Debian 的 ffmpeg 程序执行。
// h264_mediacodec 是手机的硬件编码器，本机没有这个设备，改用 libx264 编码；不回调编码统计。
package com.arthenica.ffmpegkit;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class FFmpegKit {
    private static final Set<Process> running = AbstractSession.newProcessSet();

    /**
     * Returns void and starts a new thread for each call, unlike FFmpegKit, whose executeAsync
     * returns the FFmpegSession and runs it on a shared executor.
     */
    public static void executeAsync(String command, FFmpegSessionCompleteCallback completeCallback,
                                    LogCallback logCallback, StatisticsCallback statisticsCallback) {
        execute(AbstractSession.parseArguments(command), completeCallback, logCallback);
    }

    public static void executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback completeCallback,
                                                 LogCallback logCallback, StatisticsCallback statisticsCallback) {
        execute(Arrays.asList(arguments), completeCallback, logCallback);
    }

    public static void executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback completeCallback) {
        execute(Arrays.asList(arguments), completeCallback, null);
    }

    /**
     * 结束正在执行的 ffmpeg，这些会话的返回码为 255
     */
    public static void cancel() {
        for (Process process : running) {
            running.remove(process);
            process.destroy();
        }
    }

    private static void execute(List<String> arguments, FFmpegSessionCompleteCallback completeCallback, LogCallback logCallback) {
        List<String> command = AbstractSession.command("ffmpeg", arguments);
        command.replaceAll(argument -> argument.equals("h264_mediacodec") ? "libx264" : argument);
        new Thread(new Runnable() {
            @Override
            public void run() {
                FFmpegSession session = new FFmpegSession();
                session.execute(command, running, logCallback);
                if (completeCallback != null) {
                    completeCallback.apply(session);
                }
            }
        }).start();
    }
}
