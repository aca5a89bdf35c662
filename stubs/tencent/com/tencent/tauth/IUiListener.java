/*
 * Stand-in for the Tencent QQ / WeChat sign-in SDK, which is not available here: only the members
 * the app calls, and every sign-in answers that it is unavailable.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
