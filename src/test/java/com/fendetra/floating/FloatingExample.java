/*
 * Drives FloatingModule under Robolectric the way the uni-app runtime and a page would. page()
 * gives a resumed Activity with overlay permission granted, and image() writes a PNG into its
 * files folder. open() calls openFloating, creates a NativePageActivity from the next intent the
 * page started, if any, and drains the main looper before picking the overlay window out of the
 * views Robolectric's WindowManager holds. callback() imitates the runtime's one-shot reply
 * channel; run() ties these together and FloatingModuleTest reuses the static helpers.
 */
package com.fendetra.floating;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.Utils;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The start: does the uni-app runtime's part for one page and calls the module as the page's JS
 * would, with the JSON given in -Dparams:
 * mvn -q test -Dtest=FloatingExample -Dparams='{"image":"/path/a.png","width":300}'
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingExample {

    /** The page, after utilcode's start (its provider's, on a device) and the user's overlay grant. */
    static ActivityController<Activity> page() {
        // utilcode needs the application before AppUtils or ScreenUtils are used, as the
        // FloatWindow stub does in build and onTouch.
        Utils.init(RuntimeEnvironment.getApplication());
        // Without the grant, FloatWindow.build posts onFail instead of adding a window;
        // refusedOverlayPermissionReplies500 turns it off again.
        ShadowSettings.setCanDrawOverlays(true);
        // setup() takes the page through create, start and resume, so the app counts as in the
        // foreground for the app-status listener.
        return Robolectric.buildActivity(Activity.class).setup();
    }

    static void image(Activity page) throws IOException {
        // Writes files/a.png, which AbsSDKInstance.rewriteUri resolves the relative path "a.png"
        // to; closing the stream finishes the file before any open reads it.
        try (FileOutputStream out = new FileOutputStream(page.getFileStreamPath("a.png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Calls openFloating, starts the activity it asks for as Android does, and gives the window. */
    static View open(FloatingModule module, JSONObject params, UniJSCallback callback) {
        Activity page = (Activity) module.mUniSDKInstance.getContext();
        module.openFloating(params, callback);
        // getNextStartedActivity takes the intent off the list, so each call sees only what this
        // openFloating started.
        Intent intent = shadowOf(page).getNextStartedActivity();
        if (intent != null) {
            // Robolectric does not launch started activities itself; create() alone runs the
            // activity's onCreate.
            Robolectric.buildActivity(NativePageActivity.class, intent).create();
        }
        // Runs posted work, such as the stub's delayed onFail, before the window is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager windowManager = (WindowManager) page.getSystemService(Activity.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews()) {
            // Other windows, such as the page's own, are skipped; null is returned when no overlay
            // was added, as on refused permission or bad params.
            if (place(view).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return view;
            }
        }
        return null;
    }

    /** The runtime's callback: after invoke it is gone, and later replies reach no JS. */
    static UniJSCallback callback(Consumer<JSONObject> reply) {
        return new UniJSCallback() {
            // Set by invoke, after which every reply is dropped, so tests can tell one-shot
            // replies from kept-alive ones.
            boolean gone;

            @Override
            public void invoke(Object data) {
                invokeAndKeepAlive(data);
                gone = true;
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                if (!gone) {
                    // Replies must be JSONObject; anything else throws ClassCastException here.
                    reply.accept((JSONObject) data);
                }
            }
        };
    }

    static WindowManager.LayoutParams place(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    @Test
    public void run() throws IOException {
        Activity page = page().get();
        FloatingModule module = new FloatingModule();
        module.mUniSDKInstance = new AbsSDKInstance(page) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                System.out.println("event " + eventName + ": " + params);
            }
        };
        image(page);
        // Without -Dparams the call opens the a.png written just above.
        String params = System.getProperty("params", "{\"image\":\"a.png\"}");
        View view = open(module, JSON.parseObject(params), callback(reply -> System.out.println("openFloating: " + reply)));
        if (view != null) {
            System.out.println("window " + view + " " + place(view));
            // A click goes to the module's click handling, which fires a global event printed
            // above.
            view.performClick();
        }
        // Called even when no window opened.
        module.closeFloating(callback(reply -> System.out.println("closeFloating: " + reply)));
    }
}
