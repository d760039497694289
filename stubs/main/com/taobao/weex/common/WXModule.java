// Weex 宿主的替身：插件模块的基类，宿主加载模块时填入 mWXSDKInstance 并转交页面结果
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    public WXSDKInstance mWXSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
