/*
 * Exposes two JS-callable methods that open and close a floating overlay window. openFloating puts
 * the SDK instance, params and callback into NativePageActivity's static fields and then launches
 * that activity, so those fields must be set before it starts. The activity builds the window and
 * sends the result through the callback. closeFloating destroys the window only when one is
 * showing.
 */
package com.fendetra.floating;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.yhao.floatwindow.FloatWindow;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class FloatingModule extends UniModule {

    @UniJSMethod(uiThread = true)
    public void openFloating(JSONObject params, UniJSCallback callback) {
        // Missing params answer code 400 without launching anything.
        if (params == null) {
            if (callback != null) {
                JSONObject json = new JSONObject();
                json.put("success", false);
                json.put("code", 400);
                json.put("msg", "参数有误");
                callback.invoke(json);
            }
        } else {
            // A second open while a window is already showing returns at once, and the callback is
            // not invoked, so JS gets no reply.
            if (FloatWindow.get() != null && FloatWindow.get().isShowing()) {
                // 浮窗已经打开，直接返回
                return;
            }

            // Launching needs an Activity context; without one nothing happens and the callback is
            // never called.
            if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
                // 将参数传递给一个静态字段，以便在 NativePageActivity 中读取
                NativePageActivity.sdkInstance = mUniSDKInstance;
                NativePageActivity.params = params;
                NativePageActivity.callback = callback;

                Intent intent = new Intent(mUniSDKInstance.getContext(), NativePageActivity.class);
                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 200);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void closeFloating(UniJSCallback callback) {
        // When no window is showing, nothing is destroyed and the callback is not invoked.
        if (FloatWindow.get() != null && FloatWindow.get().isShowing()) {
            FloatWindow.destroy();
            if (callback != null) {
                JSONObject json = new JSONObject();
                json.put("success", true);
                json.put("code", 200);
                json.put("msg", "操作成功");
                callback.invoke(json);
            }
        }
    }

    /**
     * Only delegates to super; request code 200 from openFloating is not examined here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
