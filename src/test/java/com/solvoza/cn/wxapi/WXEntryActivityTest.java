/*
 * Creates each WeChat callback activity and checks it finishes at once; the pay one must also
 * leave RESULT_CANCELED, the unpaid answer.
 */
package com.solvoza.cn.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void signInResultClosesTheActivity() {
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).create().get().isFinishing());
    }

    @Test
    public void payResultAnswersUnpaid() {
        Activity activity = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
