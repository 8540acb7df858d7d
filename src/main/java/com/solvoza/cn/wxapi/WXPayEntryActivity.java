/*
 * An empty subclass; the inherited base class handles WeChat payment result callbacks.
 */
package com.solvoza.cn.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {}
