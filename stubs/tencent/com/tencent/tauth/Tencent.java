/*
 * Stand-in for the Tencent QQ / WeChat sign-in SDK, which is not available here: only the members
 * the app calls, and every sign-in answers that it is unavailable.
 */
package com.tencent.tauth;

import android.app.Activity;

import com.tencent.connect.auth.QQToken;

public class Tencent {
    private final QQToken token = new QQToken();

    public int login(Activity activity, String scope, IUiListener listener) {
        listener.onError(new UiError(-1, "QQ sign-in is not available", null));
        return -1;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
    }

    public void setOpenId(String openId) {
    }

    public boolean isSessionValid() {
        return false;
    }

    public QQToken getQQToken() {
        return token;
    }
}
