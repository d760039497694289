// Weex 宿主的替身：把结果交回 JavaScript 的回调，由宿主实现
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
