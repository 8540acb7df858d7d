/*
 * Checks FloatingModule's replies, window size and place, click events and lifecycle through
 * FloatingExample's helpers. setUp makes a fresh page holding a.png and a module whose runtime
 * records every event and asserts it is onFloating; every reply lands in replies, and assertReply
 * reads only the last one. tearDown destroys the FloatWindow singleton and the page so no window
 * or app-status listener reaches the next test. The geometry numbers come from Robolectric's
 * default 320 by 470 app screen.
 */
package com.fendetra.floating;

import static com.fendetra.floating.FloatingExample.callback;
import static com.fendetra.floating.FloatingExample.place;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.yhao.floatwindow.FloatWindow;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FloatingModuleTest {

    private final List<JSONObject> replies = new ArrayList<>();
    private final List<Map<String, Object>> events = new ArrayList<>();
    private ActivityController<Activity> page;
    private FloatingModule module;

    @Before
    public void setUp() throws Exception {
        page = FloatingExample.page();
        FloatingExample.image(page.get());
        module = new FloatingModule();
        module.mUniSDKInstance = new AbsSDKInstance(page.get()) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                assertEquals("onFloating", eventName);
                events.add(params);
            }
        };
    }

    @After
    public void tearDown() {
        FloatWindow.destroy();
        page.pause().stop().destroy();
    }

    private View open(String params) {
        return FloatingExample.open(module, JSON.parseObject(params), callback(replies::add));
    }

    private void assertReply(int code, String msg) {
        JSONObject reply = replies.get(replies.size() - 1);
        assertEquals(code, reply.getIntValue("code"));
        assertEquals(msg, reply.getString("msg"));
    }

    private static void assertPlace(View view, int... sizeAndPlace) {
        assertArrayEquals(sizeAndPlace, new int[] {place(view).width, place(view).height, place(view).x, place(view).y});
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void imageWindowOpensAtGivenSizeAndPlace() {
        // With no size or place given the window is 200 by 200 at x = 320 - 200 = 120 and y = 470
        // / 2 - 200 = 35.
        assertPlace(open("{\"image\":\"a.png\"}"), 200, 200, 320 - 200, 470 / 2 - 200);
        assertReply(200, "操作成功");
        // A second open while a window shows gets no reply, so the first is destroyed before
        // checking given values.
        FloatWindow.destroy();

        View view = open("{\"image\":\"a.png\",\"width\":300,\"height\":150,\"x\":10,\"y\":20}");
        assertNotNull(((ImageView) view).getDrawable());
        assertPlace(view, 300, 150, 10, 20);
    }

    @Test
    public void videoWindowPlaysAtMetadataSizeTimesRatio() {
        // The video is 1280 by 720; with ratio 0.25 the window must be 320 by 180.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/v.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/v.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        View view = open("{\"video\":\"/sdcard/v.mp4\",\"ratio\":0.25,\"x\":0,\"y\":0}");
        assertPlace(view, 320, 180, 0, 0);
        ShadowVideoView video = shadowOf((VideoView) view.findViewById(R.id.videoView));
        assertEquals("/sdcard/v.mp4", video.getVideoURIString());
        // Robolectric never prepares the video, so the test fires onPrepared itself and playback
        // must then start.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertReply(200, "操作成功");
        // This error reply only reaches replies if the success reply above came through
        // invokeAndKeepAlive, since invoke would have closed the callback.
        video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertReply(400, "video不能正常播放");
    }

    @Test
    public void openFloatingChecksItsCall() {
        assertNull(FloatingExample.open(module, null, callback(replies::add)));
        assertReply(400, "参数有误");
        // No metadata is registered for this path, so reading its size fails and the module
        // answers 400.
        assertNull(open("{\"video\":\"/sdcard/none.mp4\",\"ratio\":0.5}"));
        assertReply(400, "操作异常");

        open("{\"image\":\"a.png\"}");
        replies.clear();
        // The open while a.png still shows must stay silent.
        open("{\"image\":\"b.png\"}");
        assertEquals(0, replies.size());
    }

    @Test
    public void clickFiresOnFloatingAndLaunchesTheAppFromTheBackground() {
        ComponentName launcher = new ComponentName("com.solvoza.cn", "io.dcloud.PandoraEntry");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering the launcher activity lets the module find the app's main entry when it must
        // bring the app back.
        shadowOf(page.get().getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(page.get().getPackageManager()).addIntentFilterForActivity(launcher, filter);

        View view = open("{\"image\":\"a.png\"}");
        view.performClick();
        // In the foreground a click fires code 10000 and starts no activity.
        assertEquals(10000, events.get(0).get("code"));
        assertNull(shadowOf(page.get().getApplication()).getNextStartedActivity());

        // Backgrounded, a click fires a second event and starts the launcher activity.
        page.pause().stop();
        view.performClick();
        assertEquals(2, events.size());
        assertEquals(launcher, shadowOf(page.get().getApplication()).getNextStartedActivity().getComponent());
        // Brings the page back so tearDown can pause it from resumed.
        page.restart().resume();
    }

    @Test
    public void dragGoesBackAndKeepsYOnScreen() {
        View view = open("{\"image\":\"a.png\",\"x\":20,\"y\":30,\"moveType\":\"back\",\"duration\":100}");
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        // The move is dx = 50 and dy = 890, past touch slop, so x becomes 20 + 50 = 70; y would be
        // 30 + 890 = 920, but the module keeps it at 470 - 200 = 270 so the window stays on
        // screen.
        touch(view, MotionEvent.ACTION_MOVE, 60, 900);
        assertPlace(view, 200, 200, 70, 470 - 200);
        touch(view, MotionEvent.ACTION_UP, 60, 900);
        // Idling twice the 100 ms duration lets the back animation end at the starting 20, 30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertPlace(view, 200, 200, 20, 30);
    }

    @Test
    public void refusedOverlayPermissionReplies500() {
        ShadowSettings.setCanDrawOverlays(false);
        assertNull(open("{\"image\":\"a.png\"}"));
        assertReply(500, "权限获取失败");
    }

    @Test
    public void windowHidesWhileTheAppIsInTheBackground() {
        View view = open("{\"image\":\"a.png\"}");
        page.pause().stop();
        // Backgrounding hides the window with GONE; resuming shows it again.
        assertEquals(View.GONE, view.getVisibility());
        page.restart().resume();
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void closeFloatingRemovesTheWindow() {
        View view = open("{\"image\":\"a.png\"}");
        module.closeFloating(callback(replies::add));
        assertReply(200, "操作成功");
        // After closeFloating the view is detached from any window.
        assertNull(view.getParent());

        replies.clear();
        module.closeFloating(callback(replies::add));
        // Closing with no window open gives no reply.
        assertEquals(0, replies.size());
    }
}
