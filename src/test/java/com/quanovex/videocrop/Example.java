package com.quanovex.videocrop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 启动示例：代替 Weex 宿主加载插件，用 -Doptions 的 JSON 调用 -Dmethod 指定的方法（可用逗号列出几个），打印回调收到的内容。
 * openCrop 时按 -Ddrag 拖动时间范围（起点:终点，占宽度的比例），按 -Dpress 列出的 id 依次点击裁剪页面的控件，
 * 并把页面结果交给插件的 onActivityResult。
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        String name = System.getProperty("method");
        JSONObject options = JSON.parseObject(System.getProperty("options", "{}"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VideoCropPlug plug = new VideoCropPlug();
        plug.mWXSDKInstance = new WXSDKInstance(host);

        Set<Thread> before = Thread.getAllStackTraces().keySet();
        String[] names = name.split(",");
        for (int n = 0; n < names.length; n++) {
            Method method = null;
            for (Method candidate : VideoCropPlug.class.getMethods()) {
                if (candidate.getName().equals(names[n]) && candidate.isAnnotationPresent(JSMethod.class)) {
                    method = candidate;
                }
            }
            if (method == null) {
                throw new IllegalArgumentException("没有这个方法: " + names[n]);
            }
            Object[] arguments = new Object[method.getParameterCount()];
            for (int i = 0; i < arguments.length; i++) {
                arguments[i] = method.getParameterTypes()[i] == JSCallback.class ? printer(names[n] + " callback" + i) : options;
            }
            int seen = received.get();
            method.invoke(plug, arguments);
            // 多个方法时，等前一个方法有了回调再调用下一个（例如 videoToZip,cancel）
            if (n < names.length - 1 && arguments.length > 1) {
                Host.waitUntil(() -> received.get() > seen);
            }
        }
        waitForWork(before);

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        if (started == null) {
            return;
        }
        ActivityController<VideoCropActivity> controller = Robolectric.buildActivity(VideoCropActivity.class, started.intent).setup();
        VideoCropActivity screen = controller.get();
        waitForWork(before);
        for (String drag : System.getProperty("drag", "").split(",")) {
            if (!drag.isEmpty()) {
                View range = screen.findViewById(R.id.clippingRangeView);
                String[] ends = drag.split(":");
                Host.drag(range, Float.parseFloat(ends[0]) * range.getWidth(), Float.parseFloat(ends[1]) * range.getWidth());
            }
        }
        for (String id : System.getProperty("press", "").split(",")) {
            if (!id.isEmpty()) {
                screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName())).performClick();
                waitForWork(before);
            }
        }
        if (screen.isFinishing()) {
            plug.onActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
        controller.pause().stop().destroy();
    }

    private static final AtomicInteger received = new AtomicInteger();

    private static JSCallback printer(String label) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                received.incrementAndGet();
                System.out.println(label + ": " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    /**
     * 处理主线程消息，直到调用之后开始的线程都已结束
     */
    private static void waitForWork(Set<Thread> before) throws InterruptedException {
        boolean working = true;
        while (working) {
            shadowOf(Looper.getMainLooper()).idle();
            working = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // 不算 JDK 回收子进程的线程；快照里的线程取快照时都还活着，不再查 isAlive，
                // 否则它在快照后启动下一个线程再结束时会被漏掉
                if (!before.contains(thread) && !thread.getName().equals("process reaper")) {
                    working = true;
                }
            }
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
