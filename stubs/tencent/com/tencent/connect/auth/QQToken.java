/*
 * Stand-in for the Tencent QQ / WeChat sign-in SDK, which is not available here: only the members
 * the app calls, and every sign-in answers that it is unavailable.
 */
package com.tencent.connect.auth;

public class QQToken {
}
