// Stand-in for WeChat's sign-in service: takes the result WeChat delivers and closes; signs nobody in.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class AbsWXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("AbsWXCallbackActivity", "WeChat result: " + getIntent().getExtras());
        finish();
    }
}
