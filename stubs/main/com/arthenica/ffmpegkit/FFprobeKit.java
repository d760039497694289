// 替代品：FFprobeKit 在这里交给本机 Debian 的 ffprobe 程序执行，报告和日志的每一行都交给 LogCallback
package com.arthenica.ffmpegkit;

import java.util.List;

public class FFprobeKit {

    /**
     * Returns void here, unlike FFprobeKit, whose executeAsync returns the FFprobeSession it
     * starts.
     */
    public static void executeAsync(String command, FFprobeSessionCompleteCallback completeCallback, LogCallback logCallback) {
        List<String> arguments = AbstractSession.parseArguments(command);
        new Thread(new Runnable() {
            @Override
            public void run() {
                FFprobeSession session = new FFprobeSession();
                session.execute(AbstractSession.command("ffprobe", arguments), AbstractSession.newProcessSet(), logCallback);
                if (completeCallback != null) {
                    completeCallback.apply(session);
                }
            }
        }).start();
    }
}
