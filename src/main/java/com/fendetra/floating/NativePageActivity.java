/*
 * Builds and shows a floating window from the params that FloatingModule placed in the static
 * fields, then finishes itself right away, so the activity is only a launch point. onCreate reads
 * the size, an image or video content view, the position and the motion settings, then builds the
 * window. It replies success with the callback kept alive, or code 400 on any exception. Later, a
 * permission denial or a video error reuses that callback, and a click fires the global onFloating
 * event. The position listener keeps the window on screen vertically, using the height field.
 */
package com.fendetra.floating;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.yhao.floatwindow.FloatWindow;
import com.yhao.floatwindow.PermissionListener;
import com.yhao.floatwindow.ViewStateListener;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.IOException;
import java.io.InputStream;

public class NativePageActivity extends Activity {

    /**
     * These static fields are read here and by listeners that run after this activity has
     * finished, because the window outlives it.
     */
    public static UniJSCallback callback;
    public static JSONObject params;
    public static AbsSDKInstance sdkInstance;

    /**
     * Kept as a field so that mViewStateListener can clamp y after onCreate returns. It defaults
     * to 200 and is overwritten by params or by video metadata.
     */
    int height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception thrown while building goes to the catch, which replies 400 once;
        // finishActivity runs on both paths.
        try {
            ImageView imageView = new ImageView(getApplicationContext());
            int width = 200;
            if (params.containsKey("width")) {
                width = params.getIntValue("width");
            }
            height = 200;
            if (params.containsKey("height")) {
                height = params.getIntValue("height");
            }
            if (params.containsKey("image")) {
                // A file that cannot be opened ends in code 400.
                imageView.setImageBitmap(getBitmap(sdkInstance.rewriteUri(Uri.parse(params.getString("image")), "file")));
                // A click brings the app back to the foreground if it is in the background, then
                // fires the global onFloating event with code 10000; the video view below uses the
                // same handler.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!AppUtils.isAppForeground()) {
                            LogUtils.i("后台运行");
                            AppUtils.launchApp(AppUtils.getAppPackageName());
                        }
                        LogUtils.i("点击悬浮窗");
                        JSONObject json = new JSONObject();
                        json.put("success", true);
                        json.put("code", 10000);
                        json.put("msg", "点击悬浮窗");
                        sdkInstance.fireGlobalEventCallback("onFloating", json);
                    }
                });
            }
            // view stays null unless video is given.
            View view = null;
            if (params.containsKey("video")) {
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_video, null, true);
                VideoView videoView = view.findViewById(R.id.videoView);
                String path = params.getString("video");
                // When ratio is given, the window takes the video's own size scaled by it,
                // replacing any width and height from params. For example, a 1280x720 video with
                // ratio 0.5 gives 640x360.
                if (params.containsKey("ratio")) {
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    try {
                        // path is read as a URI, as playback below reads it.
                        mediaMetadataRetriever.setDataSource(getApplicationContext(), Uri.parse(path));
                        double ratio = 0.5;
                        if (params.containsKey("ratio")) {
                            ratio = params.getDouble("ratio");
                        }
                        // If a dimension is missing from the metadata, Integer.valueOf throws and
                        // the outer catch replies 400.
                        width = (int) (Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)) * ratio);
                        height = (int) (Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)) * ratio);
                    } finally {
                        // Releasing in finally frees the retriever even when reading the metadata
                        // fails.
                        mediaMetadataRetriever.release();
                    }
                }
                videoView.setKeepScreenOn(true);
                // Playback does not begin here; it starts in onPrepared once the source is ready.
                videoView.setVideoURI(Uri.parse(path));
                videoView.requestFocus();

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!AppUtils.isAppForeground()) {
                            LogUtils.i("后台运行");
                            AppUtils.launchApp(AppUtils.getAppPackageName());
                        }
                        LogUtils.i("点击悬浮窗");
                        JSONObject json = new JSONObject();
                        json.put("success", true);
                        json.put("code", 10000);
                        json.put("msg", "点击悬浮窗");
                        sdkInstance.fireGlobalEventCallback("onFloating", json);
                    }
                });

                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        videoView.start();
                    }
                });

                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // A playback error invokes the kept-alive callback with 400; returning
                        // false marks the error as not handled by this listener.
                        if (callback != null) {
                            JSONObject json = new JSONObject();
                            json.put("success", false);
                            json.put("code", 400);
                            json.put("msg", "video不能正常播放");
                            callback.invoke(json);
                        }
                        return false;
                    }
                });
            }

            // The default position puts the window flush with the right edge and its bottom edge
            // at mid-screen. For example, a 1080x1920 screen with a 200x200 window gives x 880 and
            // y 760.
            int x = ScreenUtils.getAppScreenWidth() - width;
            if (params.containsKey("x")) {
                x = params.getIntValue("x");
            }
            int y = ScreenUtils.getAppScreenHeight() / 2 - height;
            if (params.containsKey("y")) {
                y = params.getIntValue("y");
            }
            int slideLeftMargin = 0;
            if (params.containsKey("slideLeftMargin")) {
                slideLeftMargin = params.getIntValue("slideLeftMargin");
            }
            int slideRightMargin = 0;
            if (params.containsKey("slideRightMargin")) {
                slideRightMargin = params.getIntValue("slideRightMargin");
            }
            int duration = 500;
            if (params.containsKey("duration")) {
                duration = params.getIntValue("duration");
            }
            String moveType = "slide";
            if (params.containsKey("moveType")) {
                moveType = params.getString("moveType");
            }
            // FloatWindow move types: 1 inactive, 2 active, 3 slide, 4 back
            int type = 3;
            // Any unrecognised moveType falls through to type 3, the same as slide.
            if (moveType.equals("back")) {
                type = 4;
            } else if (moveType.equals("inactive")) {
                type = 1;
            } else if (moveType.equals("active")) {
                type = 2;
            }
            // When both are given, the image wins over the video. The width and height used here
            // are the values after any ratio scaling. Desktop display is on only when
            // isDesktopShow is present and true.
            FloatWindow
                    .with(getApplicationContext())
                    .setView(params.containsKey("image") ? imageView : view)
                    .setWidth(width)                               //设置控件宽高
                    .setHeight(height)
                    .setX(x)                   //设置控件初始位置
                    .setY(y)
                    .setMoveType(type, slideLeftMargin, slideRightMargin)
                    .setMoveStyle(duration, new AccelerateInterpolator())
                    .setViewStateListener(mViewStateListener)    //监听悬浮控件状态改变
                    .setPermissionListener(mPermissionListener)  //监听权限申请结果
                    .setDesktopShow(params.containsKey("isDesktopShow") && params.getBoolean("isDesktopShow"))                        //桌面显示
                    .build();
            // Success is sent right after build, before the permission outcome; the callback is
            // kept alive so that a later denial (500) or video error (400) still reaches JS.
            if (callback != null) {
                JSONObject json = new JSONObject();
                json.put("success", true);
                json.put("code", 200);
                json.put("msg", "操作成功");
                callback.invokeAndKeepAlive(json);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (callback != null) {
                JSONObject json = new JSONObject();
                json.put("success", false);
                json.put("code", 400);
                json.put("msg", "操作异常");
                callback.invoke(json);
            }
        }
        // The window was built from the application context, not this activity, so finishing here
        // leaves it showing.
        ActivityUtils.finishActivity(this);
    }

    /**
     * Returns null when the data is not a decodable image; throws when the stream cannot be opened.
     */
    private Bitmap getBitmap(Uri uri) throws IOException {
        ContentResolver resolver = sdkInstance.getContext().getContentResolver();
        // try-with-resources closes the stream after decoding, whether or not decoding succeeds.
        try (InputStream inputStream = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(inputStream);
        }
    }

    private PermissionListener mPermissionListener = new PermissionListener() {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onFail() {
            if (callback != null) {
                JSONObject json = new JSONObject();
                json.put("success", false);
                json.put("code", 500);
                json.put("msg", "权限获取失败");
                // Uses invoke rather than invokeAndKeepAlive, unlike the success reply after
                // build.
                callback.invoke(json);
            }
        }
    };

    //监听view移动位置
    private ViewStateListener mViewStateListener = new ViewStateListener() {
        @Override
        public void onPositionUpdate(int x, int y) {
            // Clamps y only; x is not limited. For example, with a screen height of 1920 and a
            // height of 200, a drag to y 1800 is set back to 1720, and any negative y becomes 0.
            if (y > ScreenUtils.getAppScreenHeight() - height) {
                FloatWindow.get().updateY(ScreenUtils.getAppScreenHeight() - height);
            }
            if (y < 0) {
                FloatWindow.get().updateY(0);
            }
        }

        @Override
        public void onShow() {

        }

        @Override
        public void onHide() {

        }

        @Override
        public void onDismiss() {

        }

        @Override
        public void onMoveAnimStart() {

        }

        @Override
        public void onMoveAnimEnd() {

        }

        @Override
        public void onBackToDesktop() {

        }
    };
}
