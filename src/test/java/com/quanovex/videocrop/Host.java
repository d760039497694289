package com.quanovex.videocrop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * 测试里做 Weex 宿主的事：宿主页面、加载插件、记录回调、打开插件启动的裁剪页面并转交页面结果
 */
class Host {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final VideoCropPlug plug = new VideoCropPlug();
    final Recorder callback = new Recorder();
    ShadowActivity.IntentForResult started;

    Host() {
        plug.mWXSDKInstance = new WXSDKInstance(activity);
    }

    /**
     * 按插件启动的 intent 打开裁剪页面（和系统一样），并送出播放器的 prepared 事件
     */
    ActivityController<VideoCropActivity> openCrop(JSONObject options) {
        plug.openCrop(options, callback);
        started = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<VideoCropActivity> controller = Robolectric.buildActivity(VideoCropActivity.class, started.intent).setup();
        idle();
        return controller;
    }

    /**
     * 等裁剪页面结束，把结果交给插件（宿主的做法），返回回调收到的结果
     */
    JSONObject finish(VideoCropActivity screen) {
        waitUntil(screen::isFinishing);
        plug.onActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return callback.last();
    }

    /**
     * 手指在视图上从 from 拖到 to
     */
    static void drag(View view, float from, float to) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, to, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, to, 10, 0));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("等待超时");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /**
     * 用 ffmpeg 的 lavfi 源生成测试视频
     */
    static String video(String source, String... extra) throws Exception {
        File file = File.createTempFile("video", ".mp4");
        file.deleteOnExit();
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-f", "lavfi", "-i", source, "-pix_fmt", "yuv420p"));
        command.addAll(Arrays.asList(extra));
        Collections.addAll(command, "-y", file.getPath());
        run(command.toArray(new String[0]));
        return file.getPath();
    }

    static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new AssertionError(String.join(" ", command) + "\n" + out);
        }
        return out;
    }

    static double duration(String path) throws Exception {
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path).trim());
    }

    static File temp(String name) throws Exception {
        File file = new File(Files.createTempDirectory("out").toFile(), name);
        file.getParentFile().deleteOnExit();
        return file;
    }

    static JSONObject options(Object... pairs) {
        JSONObject options = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            options.put((String) pairs[i], pairs[i + 1]);
        }
        return options;
    }

    /**
     * 记录 JavaScript 回调收到的每个值
     */
    static class Recorder implements JSCallback {
        final List<Object> values = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void invoke(Object data) {
            values.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            values.add(data);
        }

        JSONObject last() {
            return (JSONObject) values.get(values.size() - 1);
        }

        /**
         * 等到收到 code 不是 1（进度）的结果
         */
        JSONObject result() {
            waitUntil(() -> !values.isEmpty() && values.get(values.size() - 1) instanceof JSONObject
                    && last().getIntValue("code") != 1);
            return last();
        }
    }
}
