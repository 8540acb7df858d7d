// Stand-in for the uni-app runtime: the page's instance, made on the page's Activity.
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.Map;

public class AbsSDKInstance {

    private final Context context;

    public AbsSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    // A URI with a scheme is kept; a relative path resolves under the app's files folder.
    public Uri rewriteUri(Uri uri, String type) {
        if (uri.getScheme() != null) {
            return uri;
        }
        String path = uri.getPath();
        return Uri.fromFile(path.startsWith("/") ? new File(path) : new File(context.getFilesDir(), path));
    }

    // Hands a global event to the page; here the page is the log.
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        Log.i("AbsSDKInstance", eventName + " " + params);
    }
}
