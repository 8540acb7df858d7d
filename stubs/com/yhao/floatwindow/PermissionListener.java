// Stand-in for the floating-window library: tells whether the overlay window may be shown.
package com.yhao.floatwindow;

public interface PermissionListener {
    void onSuccess();

    void onFail();
}
