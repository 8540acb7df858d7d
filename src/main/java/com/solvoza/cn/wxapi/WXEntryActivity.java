/*
 * An empty subclass; the inherited base class handles WeChat login callbacks for this package.
 */
package com.solvoza.cn.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {}
