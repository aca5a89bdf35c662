/*
 * Single-method callback that receives a string and a UserInfoPopWindow.Editor.
 */
package cn.com.brinetec.basictemperature.util;

import cn.com.brinetec.basictemperature.view.UserInfoPopWindow;

public interface CallBack {
    void call(String data, UserInfoPopWindow.Editor editor);
}
