// Weex 宿主的替身：只保留插件用到的部分，真正的 App 宿主在运行时提供此类
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
