// 替代品：程序输出的一行
package com.arthenica.ffmpegkit;

public class Log {
    private final String message;

    /**
     * Only the message is kept; FFmpegKit's Log also carries a session id and a level.
     */
    Log(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
