// Stand-in for WeChat Pay: takes the delivery and always answers unpaid (cancelled), then closes.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class AbsWXPayCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("AbsWXPayCallbackActivity", "WeChat Pay result, unpaid: " + getIntent().getExtras());
        setResult(RESULT_CANCELED);
        finish();
    }
}
