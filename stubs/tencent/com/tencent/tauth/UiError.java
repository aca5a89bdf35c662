/*
 * Stand-in for the Tencent QQ / WeChat sign-in SDK, which is not available here: only the members
 * the app calls, and every sign-in answers that it is unavailable.
 */
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
