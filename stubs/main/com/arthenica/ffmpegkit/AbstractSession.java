// 替代品：FFmpegKit 会话的公共部分，把命令交给本机 Debian ffmpeg 软件包里的 ffmpeg、ffprobe 程序执行
package com.arthenica.ffmpegkit;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractSession {
    private ReturnCode returnCode;

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    /**
     * 执行程序，输出的每一行（以 \r 或 \n 分隔）交给 logCallback，结束后记录退出码
     */
    void execute(List<String> command, Set<Process> running, LogCallback logCallback) {
        int code;
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            running.add(process);
            try (InputStream in = new BufferedInputStream(process.getInputStream())) {
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1) {
                    if (b == '\r' || b == '\n') {
                        sendLine(line, logCallback);
                    } else {
                        line.write(b);
                    }
                }
                sendLine(line, logCallback);
            } catch (IOException e) {
                // cancel() 结束程序时输出流随之关闭
            }
            code = process.waitFor();
            if (!running.remove(process)) {
                // 已被 cancel() 结束，和 ffmpeg 收到信号时一样返回 255
                code = 255;
            }
        } catch (IOException | InterruptedException e) {
            code = 1;
        }
        returnCode = new ReturnCode(code);
    }

    private static void sendLine(ByteArrayOutputStream line, LogCallback logCallback) {
        if (line.size() > 0 && logCallback != null) {
            logCallback.apply(new Log(new String(line.toByteArray(), StandardCharsets.UTF_8)));
        }
        line.reset();
    }

    /**
     * 按 shell 的方式拆分命令：空白分隔，双引号内的空白保留
     */
    static List<String> parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean hasArgument = false;
        for (char c : command.toCharArray()) {
            // Only double quotes group arguments here; FFmpegKit's own parser also treats single
            // quotes as quoting.
            if (c == '"') {
                quoted = !quoted;
                hasArgument = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (hasArgument) {
                    arguments.add(current.toString());
                    current.setLength(0);
                    hasArgument = false;
                }
            } else {
                current.append(c);
                hasArgument = true;
            }
        }
        if (hasArgument) {
            arguments.add(current.toString());
        }
        return arguments;
    }

    static List<String> command(String program, List<String> arguments) {
        List<String> command = new ArrayList<>();
        command.add(program);
        command.addAll(arguments);
        return command;
    }

    static Set<Process> newProcessSet() {
        return Collections.newSetFromMap(new ConcurrentHashMap<>());
    }
}
