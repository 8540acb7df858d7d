// Stand-in for the floating-window library: a small working replacement written from its callers.
package com.yhao.floatwindow;

import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.Utils;

public class FloatWindow implements Utils.OnAppStatusChangedListener {

    private static final int INACTIVE = 1;
    private static final int SLIDE = 3;
    private static final int BACK = 4;

    private static FloatWindow sWindow;

    private final Context context;
    private final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT);
    private View view;
    private int moveType, slideLeftMargin, slideRightMargin;
    private long duration;
    private TimeInterpolator interpolator;
    private ViewStateListener viewStateListener;
    private PermissionListener permissionListener;
    private boolean desktopShow;
    private boolean showing;
    private float downX, downY;
    private int startX, startY;
    private boolean moved;

    private FloatWindow(Context context) {
        this.context = context;
        lp.gravity = Gravity.START | Gravity.TOP;
    }

    public static FloatWindow with(Context context) {
        return new FloatWindow(context);
    }

    public static FloatWindow get() {
        return sWindow;
    }

    public static void destroy() {
        if (sWindow != null) {
            windowManager(sWindow.context).removeView(sWindow.view);
            AppUtils.unregisterAppStatusChangedListener(sWindow);
            sWindow = null;
        }
    }

    private static WindowManager windowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public FloatWindow setView(View view) {
        this.view = view;
        return this;
    }

    public FloatWindow setWidth(int width) {
        lp.width = width;
        return this;
    }

    public FloatWindow setHeight(int height) {
        lp.height = height;
        return this;
    }

    public FloatWindow setX(int x) {
        lp.x = x;
        return this;
    }

    public FloatWindow setY(int y) {
        lp.y = y;
        return this;
    }

    public FloatWindow setMoveType(int moveType, int slideLeftMargin, int slideRightMargin) {
        this.moveType = moveType;
        this.slideLeftMargin = slideLeftMargin;
        this.slideRightMargin = slideRightMargin;
        return this;
    }

    public FloatWindow setMoveStyle(long duration, TimeInterpolator interpolator) {
        this.duration = duration;
        this.interpolator = interpolator;
        return this;
    }

    public FloatWindow setViewStateListener(ViewStateListener viewStateListener) {
        this.viewStateListener = viewStateListener;
        return this;
    }

    public FloatWindow setPermissionListener(PermissionListener permissionListener) {
        this.permissionListener = permissionListener;
        return this;
    }

    public FloatWindow setDesktopShow(boolean desktopShow) {
        this.desktopShow = desktopShow;
        return this;
    }

    /** Shows the window, or reports a refusal later, as the user's answer would come. */
    public void build() {
        // Without overlay permission this stub only posts onFail to the main looper, never asking
        // the user or calling onSuccess; the library instead opens its own permission request and
        // reports the user's answer.
        if (!Settings.canDrawOverlays(context)) {
            new Handler(Looper.getMainLooper()).post(permissionListener::onFail);
            return;
        }
        view.setOnTouchListener(this::onTouch);
        windowManager(context).addView(view, lp);
        showing = true;
        sWindow = this;
        AppUtils.registerAppStatusChangedListener(this);
    }

    public boolean isShowing() {
        return showing;
    }

    public void updateY(int y) {
        lp.y = y;
        windowManager(context).updateViewLayout(view, lp);
    }

    private void moveTo(int x, int y) {
        lp.x = x;
        updateY(y);
        // Of ViewStateListener only onPositionUpdate is ever called in this stub; the library also
        // reports show, hide, dismiss and move-animation events.
        viewStateListener.onPositionUpdate(x, y);
    }

    /**
     * Drags the window; a tap that does not move falls through to the view's click listener.
     */
    private boolean onTouch(View v, MotionEvent event) {
        if (moveType == INACTIVE) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = lp.x;
                startY = lp.y;
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                if (moved || Math.hypot(dx, dy) >= ViewConfiguration.get(context).getScaledTouchSlop()) {
                    moved = true;
                    moveTo(startX + (int) dx, startY + (int) dy);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (moved && moveType == SLIDE) {
                    int screenWidth = ScreenUtils.getAppScreenWidth();
                    animateTo(lp.x + lp.width / 2 < screenWidth / 2 ? slideLeftMargin
                            : screenWidth - lp.width - slideRightMargin, lp.y);
                } else if (moved && moveType == BACK) {
                    animateTo(startX, startY);
                }
                break;
        }
        return moved;
    }

    private void animateTo(int x, int y) {
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofInt("x", lp.x, x), PropertyValuesHolder.ofInt("y", lp.y, y));
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(a -> moveTo((int) a.getAnimatedValue("x"), (int) a.getAnimatedValue("y")));
        animator.start();
    }

    @Override
    public void onForeground(Activity activity) {
        if (!desktopShow && !showing) {
            view.setVisibility(View.VISIBLE);
            showing = true;
        }
    }

    @Override
    public void onBackground(Activity activity) {
        if (!desktopShow && showing) {
            view.setVisibility(View.GONE);
            showing = false;
        }
    }
}
